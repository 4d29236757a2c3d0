/*
 * Builds a thumbnail and a preview byte array from two lists of received blocks, passing both
 * through the record's codec when it has one.
 */
package app.history;

import com.seldezo.platform.ImageUtils;

import app.device.ByteArrays;

import app.transport.api.Codec;

import java.io.ByteArrayInputStream;

public final class ThumbnailPair {
	private final byte[] thumbnail;
	private final byte[] preview;

	public static ThumbnailPair parse(MessageRecord header, byte[][] thumbnail, byte[][] preview) {
		// Null on either side returns null instead of a half-built pair.
		if ((thumbnail == null) || (preview == null))
			return null;
		int previewLength;
		byte[] source = ByteArrays.concatByteArrays(thumbnail);
		byte[] previewSource = ByteArrays.concatByteArrays(preview);
		// Each concatenated source starts with 4 bytes that are left out, so each output is 4
		// bytes shorter. A source under 4 bytes gives a negative array size and throws.
		int length = source.length - 4;
		byte[] outputData1 = new byte[length];
		previewLength = previewSource.length - 4;
		byte[] outputData2 = new byte[previewLength];
		ImageUtils.readAt(new ByteArrayInputStream(source), outputData1, 4, length);
		ImageUtils.readAt(new ByteArrayInputStream(previewSource), outputData2, 4, previewLength);
		Codec codec = header.getAttachment();
		if (codec != null) {
			outputData1 = codec.process(outputData1, 0, length);
			outputData2 = codec.process(outputData2, 0, previewLength);
		}
		return new ThumbnailPair(outputData1, outputData2);
	}

	private ThumbnailPair(byte[] thumbnail, byte[] preview) {
		this.thumbnail = thumbnail;
		this.preview = preview;
	}

	public byte[] getPreview() {
		return preview;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}
}
