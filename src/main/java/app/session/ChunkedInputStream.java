/*
 * Presents an array of byte arrays as one continuous InputStream without joining them. The
 * position is the pair chunkIndex and chunkOffset. bytesRead holds the summed length of the chunks
 * already passed, so bytesRead plus chunkOffset is the overall position. mark and reset save and
 * restore those three fields and ignore the read limit. Every reading and positioning method is
 * synchronized on the stream.
 */
package app.session;

import java.io.InputStream;

public class ChunkedInputStream extends InputStream {
    private byte[][] chunks;
    private int totalLength;
    /**
     * Counts whole chunks only; progress inside the current chunk stays in chunkOffset.
     */
    private int bytesRead;
    private int chunkIndex;   // which chunk is current
    private int chunkOffset;  // offset within current chunk
    private int markBytesRead;
    private int markChunkIndex;
    private int markChunkOffset;

    public ChunkedInputStream(byte[][] chunks) {
        this.chunks = chunks;
        for (byte[] chunk : chunks) {
            totalLength += chunk.length;
        }
        if (totalLength == 0) {
            // Starting past the last chunk makes read(byte[], int, int) return -1 at once for
            // all-empty input, instead of 0.
            chunkIndex = chunks.length;
        }
    }

    public synchronized int available() {
        // With chunks of 3 and 5 bytes, after 4 single reads bytesRead is 3 and chunkOffset is 1,
        // giving 8 - 3 - 1 = 4.
        return totalLength - bytesRead - chunkOffset;
    }

    public synchronized void mark(int readLimit) {
        markChunkOffset = chunkOffset;
        markChunkIndex = chunkIndex;
        markBytesRead = bytesRead;
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized int read() {
        // step over any empty chunks before reading
        while (chunkIndex < chunks.length && chunkOffset >= chunks[chunkIndex].length) {
            chunkIndex++;
            chunkOffset = 0;
        }
        if (chunkIndex >= chunks.length) {
            return -1;
        } else {
            int b = chunks[chunkIndex][chunkOffset++] & 0xff;
            // switch to next chunk now if we've read all of this one
            if (chunkOffset >= chunks[chunkIndex].length) {
                bytesRead += chunks[chunkIndex].length;
                chunkIndex++;
                chunkOffset = 0;
            }
            return b;
        }
    }

    public synchronized int read(byte b[], int off, int len) {
        if (off < 0 || len < 0 || off > b.length || b.length - off < len) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // The end check comes first, so at end of stream even a zero-length request returns -1.
        if (chunkIndex >= chunks.length) {
            return -1;
        } else if (len == 0) {
            return 0;
        }
        int bytes = 0;
        // repeat once for each chunk
        while (len > 0 && chunkIndex < chunks.length) {
            // The rest of this chunk fits, so it is copied and the full chunk length is counted,
            // since chunkOffset restarts at 0. With a 5-byte chunk at offset 2 and len 10, 3 bytes
            // are copied and bytesRead grows by 5.
            if (chunks[chunkIndex].length - chunkOffset <= len) {
                int readCount = chunks[chunkIndex].length - chunkOffset;
                System.arraycopy(chunks[chunkIndex], chunkOffset, b, off+bytes, readCount);
                bytes += readCount;
                len -= readCount;
                bytesRead += chunks[chunkIndex].length;
                chunkIndex++;
                chunkOffset = 0;
            } else {
                System.arraycopy(chunks[chunkIndex], chunkOffset, b, off+bytes, len);
                bytes += len;
                chunkOffset += len;
                len = 0;
            }
        }
        return bytes;
    }

    public synchronized void reset() {
        chunkOffset = markChunkOffset;
        chunkIndex = markChunkIndex;
        // Without an earlier mark the saved fields are all zero, so reset rewinds to the first
        // chunk.
        bytesRead = markBytesRead;
    }

    public synchronized long skip(long n) {
        if (n <= 0) {
            return 0;
        }
        long bytesSkipped = 0;
        while (n > 0 && chunkIndex < chunks.length) {
            long chunkBytesRemaining = chunks[chunkIndex].length - chunkOffset;
            if (chunkBytesRemaining <= n) {
                long count = chunks[chunkIndex].length - chunkOffset;
                bytesSkipped += count;
                n -= count;
                bytesRead += chunks[chunkIndex].length;
                chunkIndex++;
                chunkOffset = 0;
            } else {
                bytesSkipped += n;
                chunkOffset += n;
                n = 0;
            }
        }
        return bytesSkipped;
    }

    public void close() {

    }
}
