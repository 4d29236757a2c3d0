/*
 * Splits a record's metadata blocks into chunks framed by 4-byte headers and pairs them with the
 * record's thumbnail and mime type. When the record carries a codec, the codec is attached to the
 * connection's channel, and every chunk and the thumbnail pass through it. Otherwise both are kept
 * as read.
 */
package app.history;

import com.seldezo.client.core.Analytics;

import com.seldezo.core.AudioUtils;

import com.seldezo.platform.ImageUtils;

import app.device.ByteArrays;

import app.transport.api.Channel;

import app.transport.api.Codec;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public final class ThumbnailSet {

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public List<byte[]> getChunks() {
		return chunks;
	}

	public int getChunkSize() {
		int count = chunks == null ? 0 : chunks.size();
		if (count == 0)
			return 0;
		// A positive header priority is taken as the chunk size. Otherwise the header flags are
		// divided evenly; for example, flags 3000 over 3 chunks gives 1000.
		if (header.getPriority() > 0)
			return header.getPriority();
		return header.getFlags() / count;
	}

	public static ThumbnailSet parse(MessageRecord header, byte[][] metadata) {
		if (metadata == null)
			return null;
		byte[] metadataBuffer = ByteArrays.concatByteArrays(metadata);
		int metadataLength = metadataBuffer.length;
		int offset = 0;
		int blockLength = 0;
		int metadataUsed = 0;
		ArrayList<byte[]> chunks;
		ByteArrayInputStream input = new ByteArrayInputStream(metadataBuffer);
		PacketHeader packetHeader = new PacketHeader();
		byte[] packetBuffer = new byte[metadataLength];
		chunks = new ArrayList<byte[]>();
		// each chunk is a 4-byte header followed by its data; offset is the read position
		// in packetBuffer, blockLength the bytes loaded into it, metadataUsed the bytes consumed
		while (metadataUsed < metadataLength) {
			if (offset >= blockLength) {
				// Loads all bytes not yet consumed, starting at metadataUsed, into the start of
				// packetBuffer.
				blockLength = metadataLength - metadataUsed;
				if (blockLength >= metadataLength)
					blockLength = metadataLength;
				if (!ImageUtils.readAt(input, packetBuffer, metadataUsed, blockLength))
					break;
				offset = 0;
			}
			int dataStart = offset + 4;
			// A header or chunk that runs past the loaded bytes forces a reload from metadataUsed.
			// If it already sat at offset 0, parsing stops with the chunks found so far.
			if (dataStart > blockLength) {
				if (offset == 0)
					break;
				blockLength = 0;
				continue;
			}
			if (!packetHeader.readFrom(packetBuffer, offset))
				break;
			int chunkSize = packetHeader.getFirstShort();
			// A negative size or one that overruns the metadata nulls the whole list; parse then
			// returns null when a codec is set.
			if ((chunkSize < 0) || (metadataUsed + 4 + chunkSize > metadataLength)) {
				chunks = null;
				break;
			}
			int dataEnd = dataStart + chunkSize;
			if (dataEnd > blockLength) {
				if (offset == 0)
					break;
				blockLength = 0;
				continue;
			}
			byte[] chunk;
			if (chunkSize > 0) {
				chunk = AudioUtils.allocateBytes(chunkSize);
				AudioUtils.copyBytes(packetBuffer, dataStart, chunkSize, chunk, 0);
			} else {
				// A zero-length chunk still takes a slot in the list, as null, and the codec loop
				// passes it through as null.
				chunk = null;
			}
			metadataUsed += chunkSize + 4;
			chunks.add(chunk);
			offset = dataEnd;
		}
		byte thumbnail[] = null;
		Codec codec = header.getAttachment();
		if (codec != null) {
			if (chunks == null)
				return null;
			Channel channel = Analytics.getConnection().getChannel();
			if (channel == null)
				return null;
			// The codec is attached before receive is called on any chunk or on the thumbnail. A
			// missing channel or missing header data returns null.
			channel.attach(codec);
			ArrayList<byte[]> codecChunks = new ArrayList<byte[]>();
			for (int index = 0; index < chunks.size(); index++) {
				byte[] source = chunks.get(index);
				codecChunks.add(source == null ? null : channel.receive(source, 0, source.length));
			}
			{
				byte[] data = header.getData();
				if (data == null)
					return null;
				thumbnail = channel.receive(data, 0, data.length);
				chunks = codecChunks;
			}
		} else {
			thumbnail = header.getData();
		}
		return new ThumbnailSet(header, chunks, thumbnail, header.getText());
	}

	private ThumbnailSet(MessageRecord header, List<byte[]> chunks, byte[] thumbnail, String mimeType) {
		this.header = header;
		this.chunks = chunks;
		this.thumbnail = thumbnail;
		this.mimeType = mimeType;
	}

	private final String mimeType;
	private final byte[] thumbnail;
	private final List<byte[]> chunks;
	private final MessageRecord header;
}
