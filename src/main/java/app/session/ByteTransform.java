/*
 * Transforms byte arrays, either whole or a given range of a buffer.
 */
package app.session;

public interface ByteTransform
{
    byte[] transform(byte[] input);
    byte[] transformRange(byte[] buffer, int offset, int length, int totalLength);
}
