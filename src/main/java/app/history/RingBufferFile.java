/*
 * Keeps a bounded ring of bytes in a file named path plus "data". A 4-byte little-endian header at
 * offset 0 holds the write position. Writes advance that position and wrap to offset 4 once
 * capacity is reached, and reads fold positions past capacity back into the ring. The position
 * lives in memory in header.length and reaches the file only through save, which close calls
 * first. fileLength tracks the furthest byte written and bounds setCapacity.
 */
package app.history;

import app.session.ByteStream;

import app.text.TextBuilders;

import com.seldezo.platform.FileLock;

public class RingBufferFile {

	public RingBufferFile(String path, int minSize) {
		name = path;
		// Capacity is clamped to 16777216..1073741824 (2^24..2^30); for example, 1000 becomes
		// 16777216.
		if (minSize < 16777216)
			minSize = 16777216;
		else if (minSize > 1073741824)
			minSize = 1073741824;
		capacity = minSize;
		FileLock.createDirectory(path);
		writable = true;
		if ((file == null) && (path != null)) {
			FileLock f = new FileLock(TextBuilders.concatPair(path, "data"), 1);
			if (f.isOpen()) {
				file = f;
				int n = f.length();
				// A file of 4 bytes or fewer keeps the default position 4.
				if (n > 4)
					header.readFrom(f);
				if (n > capacity)
					f.skip(capacity);
				fileLength = f.length();
				// A stored position is clamped into 4..capacity, so a bad header can't point
				// outside the ring.
				header.length = Math.max(4, Math.min(header.length, capacity));
			}
		}
	}

	public int getPosition() {
		ByteStream f = file;
		if (f == null)
			return 0;
		// Moves the stream to the write position. write needs this first, since it writes its
		// first part wherever the stream stands.
		f.isAvailable(header.length);
		return header.length;
	}

	public void rewind() {
		ByteStream f = file;
		if (f == null)
			this.writable = false;
		else {
			f.rewind();
			writable = f.isOpen();
		}
	}

	public void clear() {
		ByteStream f = file;
		if (writable && (f != null)) {
			f.isAvailable(0);
			f.skip(0L);
			header.reset();
			f.flush();
			fileLength = 0;
		}
	}

	public void close() {
		save();
		ByteStream f = file;
		file = null;
		if (f != null)
			f.close();
	}

	public void flush() {
		ByteStream f = file;
		if (f != null)
			f.flush();
	}

	public void save() {
		ByteStream f = file;
		if (this.writable && (f != null)) {
			f.isAvailable(0);
			header.writeTo(f);
			f.flush();
		}
	}

	public int getDataLength() {
		ByteStream f = file;
		int n = fileLength;
		return ((f != null) && (n > 4)) ? n : 0;
	}

	public boolean isRangeValid(int position, int length) {
		return (position >= 0) && (length > 0) && (position + length <= capacity);
	}

	public boolean isOpen() {
		return (file != null);
	}

	public boolean isWritable() {
		return this.writable;
	}

	public boolean read(byte[] output, int position, int count) {
		if ((position >= 0) && (count >= 1)) {
			ByteStream f = file;
			if (f == null)
				return false;
			// Positions at or past capacity fold back past the header. With capacity 16777216,
			// position 16777220 gives (16777216 % 16777212) + 4 = 8.
			position = (position < capacity) ? position : (position - LengthHeader.HEADER_SIZE) % (capacity - LengthHeader.HEADER_SIZE) + LengthHeader.HEADER_SIZE;
			int end = position + count;
			int overflow;
			if (end > capacity)
				overflow = end - capacity;
			else
				overflow = 0;
			// The unwrapped part must already lie within the file, and the wrapped length may not
			// exceed the start position.
			if ((end - overflow <= f.length()) && (overflow <= position)) {
				f.isAvailable(position);
				int size = count - overflow;
				f.read(output, 0, size);
				if (overflow > 0) {
					// the rest wraps around to just after the header
					f.isAvailable(LengthHeader.HEADER_SIZE);
					f.read(output, size, overflow);
				}
				return true;
			}
		}
		return false;
	}

	public boolean setCapacity(int minSize) {
		if (minSize < 16777216)
			minSize = 16777216;
		else if (minSize > 1073741824)
			minSize = 1073741824;
		// Refuses to shrink below the bytes already written; capacity stays unchanged and false is
		// returned.
		if (minSize < fileLength)
			return false;
		capacity = minSize;
		return true;
	}

	public int write(byte[] data) {
		ByteStream f = file;
		if ((f == null) || (data == null))
			return 0;
		int length = data.length;
		// For example, with capacity 16777216, position 16777200 and 40 bytes, overflow is 24. The
		// first 16 bytes go at the end, the other 24 at offset 4, and the position ends at 28.
		int overflow = header.length + length;
		if (overflow > capacity)
			overflow -= capacity;
		else
			overflow = 0;
		int first = length - overflow;
		length = f.writeBytes(data, 0, first);
		// A short first write returns 0 and leaves the position unchanged.
		if (length != first)
			return 0;
		header.length += length;
		int result = 0 + length;
		if (fileLength < header.length)
			fileLength = header.length;
		if (overflow > 0) {
			// the rest wraps around to just after the header
			header.length = LengthHeader.HEADER_SIZE;
			f.isAvailable(header.length);
			length = f.writeBytes(data, first, overflow);
			header.length += length;
			result += length;
		}
		if (fileLength < header.length)
			fileLength = header.length;
		return result;
	}

	private int capacity;
	private int fileLength;
	private final String name;
	private final LengthHeader header = new LengthHeader();
	private ByteStream file = null;
	private boolean writable = true;

	private class LengthHeader {
		public int length = HEADER_SIZE;

		LengthHeader() {
		}

		public void readFrom(ByteStream f) {
			if (f.read(buffer, 0, HEADER_SIZE) != HEADER_SIZE)
				length = HEADER_SIZE;
			else
				length = ((buffer[0] & 255) + ((buffer[1] & 255) << 8) + ((buffer[2] & 255) << 16) + ((buffer[3] & 255) << 24));
		}

		public void reset() {
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 0;
			length = HEADER_SIZE;
		}

		public void writeTo(ByteStream f) {
			buffer[0] = ((byte) (length & 255));
			buffer[1] = ((byte) ((length & 0xFF00) >> 8));
			buffer[2] = ((byte) ((length & 0xFF0000) >> 16));
			buffer[3] = ((byte) ((length & 0xFF000000) >> 24));
			f.writeBytes(buffer, 0, HEADER_SIZE);
		}

		private static final int HEADER_SIZE = 4;
		private final byte[] buffer = new byte[HEADER_SIZE];
	}
}
