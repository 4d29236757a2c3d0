/*
 * Holds a four-byte header of two 16-bit values stored low byte first, filled by setShorts or
 * readFrom and written out by toBytes or writeTo.
 */
package app.history;

public class PacketHeader {
		
	private final byte[] bytes = {0, 0, 0, 0};

	public void setShorts(int first, int second) {
		// Only the low 16 bits survive: first = 0x12345 stores 0x45 then 0x23 and reads back as
		// 0x2345.
		bytes[0] = (byte) (first & 0xFF);
		bytes[1] = (byte) ((first & 0xFF00) >> 8);
		bytes[2] = (byte) (second & 0xFF);
		bytes[3] = (byte) ((second & 0xFF00) >> 8);
	}
	
	public int getFirstShort() {
		return (bytes[0] & 0xFF) + ((bytes[1] & 0xFF) << 8);
	}
	
	public int getSecondShort() {
		return (bytes[2] & 0xFF) + ((bytes[3] & 0xFF) << 8);
	}
	
	public byte[] toBytes() {
		return new byte[] { bytes[0], bytes[1], bytes[2], bytes[3] };
	}
	
	public boolean readFrom(byte[] buf, int offset) {
		// With fewer than four bytes after offset it returns false and leaves the header
		// unchanged.
		if (offset + bytes.length > buf.length) {
			return false;
		}
		System.arraycopy(buf, offset, this.bytes, 0, bytes.length);
		return true;
	}

	/*****
	 * Writes the header to the given output. 
	 * @param output
	 * 		Output.
	 * @return
	 * 		Value returned by the output.
	 */
	public int writeTo(RingBufferFile output) {
		return output.write(bytes);
	}
}
