/*
 * Reassembles protocol packets from a byte stream and exposes their header fields and decoded
 * body. Bytes enter through append2, either directly or through readFrom, which pulls from a
 * transport only as many bytes as getBytesNeeded asks for, so a read never goes past the current
 * packet. Each packet starts with a text header ("LT\n", name:value lines, then a blank line) or a
 * fixed 8-byte binary header. The packet is complete once header plus body bytes are buffered.
 * Body accessors decrypt and inflate the body in place on first use, and discardParsed drops a
 * finished or failed packet so the same parser can take the next one.
 */
package app.expiry;

import android.os.SystemClock;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TaskScheduler;

import app.device.TriggerQueue;
import app.session.BooleanHolder;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.transport.api.Connection;
import app.transport.api.Session;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ProtocolParser {
    /**
     * Usable body length. It equals bodySize once the header is read, may shrink when decryption
     * keeps fewer bytes, and drops to 0 when unpacking fails.
     */
    private int bodyLength;
    /**
     * Bytes the body occupies in buffer after headerEnd; expandBody grows it so decoded data fits.
     */
    private int bodySize;
    private byte[] buffer;
    private String callId;
    private boolean chunked;
    private boolean complete;
    private int decryptedSize;
    private int duration;
    private boolean failed;
    /**
     * Offset of the first body byte; 0 while the header is still unknown.
     */
    private int headerEnd;
    private int inflatedSize;
    private String key;
    private int messageId;
    private String network;
    private int packetId;
    private String requestId;
    private String result;
    /**
     * Body bytes as received, saved before in-place decoding when a signature is present, for
     * verify().
     */
    private byte[] rawData;
    private String route;
    private String signature;
    private String token;
    /**
     * Content type code from parseType; -1 when unknown or not yet parsed.
     */
    private int type = -1;
    private String username;
    /**
     * Number of bytes written into buffer, including any received after the current packet.
     */
    private int writePos;

    /**
     * Notified by readFrom after each successful read has been appended to the parser.
     */
    public interface Listener {
        void onEvent();
    }

    // Decrypts and/or inflates the body in place, once, after the packet is complete.
    private void unpackBody() {
        // Runs only on a complete packet, because the body bytes it decodes must all be buffered.
        if (!this.complete) {
            return;
        }
        // Plain bodies need nothing. Key and sizes are cleared at the end, so this block runs at
        // most once per packet.
        if (this.key != null || this.inflatedSize > 0) {
            try {
                if (this.bodySize <= 0) {
                    throw new Exception("Zero data size");
                }
                // Saves the body as received before it is overwritten, so verify() checks the
                // signature over the wire bytes rather than the decoded ones.
                if (this.rawData == null && !ImageUtils.isEmpty(this.signature)) {
                    byte[] original = AudioUtils.allocateBytes(this.bodySize);
                    this.rawData = original;
                    System.arraycopy(this.buffer, this.headerEnd, original, 0, this.bodySize);
                }
                byte[] data = null;
                if (this.key != null) {
                    if (this.decryptedSize <= 0) {
                        throw new Exception("Unknown decrypted data size");
                    }
                    // The connection converts the key header value to bytes, and the open
                    // session's digester hashes them. The codec opened from that hash runs over
                    // bodyLength bytes of the received body. With no open session, data stays null
                    // and decryption fails.
                    byte[] key = Analytics.getConnection().toBytes(this.key);
                    Session session = ClientCore.getSession();
                    if (session != null && session.isOpen()) {
                        data = Analytics.getConnection().openCodec(session.getDigester().digest(key)).process(this.buffer, this.headerEnd, this.bodyLength);
                    }
                    if (data == null) {
                        throw new Exception("Failed to decrypt data");
                    }
                    // The codec may return more bytes than the ocl header declares; only the first
                    // decryptedSize are kept, so 48 decoded bytes with ocl:45 give a 45-byte body.
                    if (data.length < this.decryptedSize) {
                        throw new Exception("Wrong decrypted data size");
                    }
                    // expandBody may swap in a new buffer without the old body bytes, which is why
                    // data had to be computed first.
                    expandBody(this.decryptedSize);
                    System.arraycopy(data, 0, this.buffer, this.headerEnd, this.decryptedSize);
                    this.bodyLength = this.decryptedSize;
                }
                // Inflation runs after decryption, so a body that has both a key and icl is
                // decrypted first and then inflated.
                if (this.inflatedSize > 0) {
                    // Caps the allocation size taken from the icl header.
                    if (this.inflatedSize > 4120576) {
                        throw new Exception("Wrong inflated data size: " + this.inflatedSize + " > 4120576");
                    }
                    int start = this.headerEnd;
                    int length = this.bodyLength;
                    byte[] current = this.buffer;
                    if (current != null && start + length <= current.length) {
                        Inflater inflater = new Inflater();
                        inflater.setInput(this.buffer, this.headerEnd, this.bodyLength);
                        byte[] inflated = AudioUtils.allocateBytes(this.inflatedSize);
                        try {
                            // Fewer output bytes than inflatedSize, or malformed compressed data,
                            // count as failure.
                            if (inflater.inflate(inflated) != this.inflatedSize) {
                                inflated = null;
                            }
                        } catch (DataFormatException ignored) {
                            inflated = null;
                        }
                        inflater.end();
                        data = inflated;
                    } else {
                        data = null;
                    }
                    if (data == null) {
                        throw new Exception("Failed to decompress data");
                    }
                    expandBody(this.inflatedSize);
                    System.arraycopy(data, 0, this.buffer, this.headerEnd, this.inflatedSize);
                    this.bodyLength = this.inflatedSize;
                }
            } catch (Throwable t) {
                LogKt.logWarning(new StringBuilder("ProtocolParser: Failed to extract (").append(t.getClass().getName()).append("; ")
                        .append(t.getMessage()).append(")").toString());
                // A failed unpack leaves bodyLength 0, so getBody and getBodyString return null;
                // the error is only logged.
                this.bodyLength = 0;
            }
            // Cleared even after a failure, so later accessor calls do not retry.
            this.key = null;
            this.decryptedSize = 0;
            this.inflatedSize = 0;
        }
    }

    // Makes room for a body of the given size, keeping any bytes received after the packet.
    private void expandBody(int size) {
        // Buffer layout is header, a body slot of bodySize bytes, then trailing bytes of the next
        // packet; the slot only grows.
        if (size <= this.bodySize) {
            return;
        }
        // With headerEnd 17, bodySize 5 and writePos 30, trailing is 8; growing to size 40 needs
        // 17 + 40 + 8 = 65 bytes, the trailing bytes move from offset 22 to 57, and writePos
        // becomes 65.
        int trailing = Math.max(0, (this.writePos - this.headerEnd) - this.bodySize);
        int required = this.headerEnd + size + trailing;
        byte[] target = this.buffer;
        if (required > target.length) {
            // Rounds up to a multiple of 512 and copies only the header; the caller writes the new
            // body right after.
            target = AudioUtils.allocateBytes((required + 512 - 1) / 512 * 512);
            System.arraycopy(this.buffer, 0, target, 0, this.headerEnd);
        }
        if (trailing > 0) {
            // System.arraycopy handles the overlapping move when the same array is reused.
            System.arraycopy(this.buffer, this.headerEnd + this.bodySize, target, this.headerEnd + size, trailing);
        }
        this.buffer = target;
        // writePos shifts by the growth, so it still marks the end of the trailing bytes.
        this.writePos += size - this.bodySize;
        this.bodySize = size;
    }

    /**
     * Maps the ct header value to a type code; unknown names give -1. Binary packets are given 1,
     * the same code as "a".
     */
    private static int parseType(String name) {
        if (name.equals("json")) {
            return 0;
        }
        if (name.equals("a")) {
            return 1;
        }
        if (name.equals("confirm")) {
            return 2;
        }
        if (name.equals("snka")) {
            return 3;
        }
        if (name.equals("snal")) {
            return 4;
        }
        return name.equals("clka") ? 5 : -1;
    }

    // Reads from the transport until the parser needs no more bytes; returns false on error, missing data or timeout.
    public static boolean readFrom(Transport transport, ProtocolParser parser, int timeout, boolean firstRead, BooleanHolder readStarted, TriggerQueue cancelQueue, Listener listener) {
        byte[] chunk = AudioUtils.allocateBytes(1024);
        // The timeout counts from this start, not from the last byte received, so a slow but
        // steady stream can still time out.
        long start = SystemClock.elapsedRealtime();
        InputStream stream = transport.getInputStream();
        if (stream == null) {
            transport.setHost("can't get input stream");
            return false;
        }
        StreamCloser canceller = null;
        int total = 0;
        String error = null;
        // The closer is queued only for the duration of this read and taken off with cancel() on
        // each return path below.
        if (cancelQueue != null) {
            canceller = new StreamCloser(stream, transport);
            cancelQueue.enqueue(canceller);
        }
        while (true) {
            int needed = parser.getBytesNeeded();
            // Stops when the packet is complete or failed (needed is 0), or when the queue has
            // been triggered. The triggered case also returns true, so callers must check the
            // parser's state.
            if (needed <= 0 || cancelQueue != null && cancelQueue.isTriggered()) {
                break;
            }
            // While the header is unknown getBytesNeeded asks for 1 byte, so the header is read
            // byte by byte and no read spans past the packet end.
            int count = Math.min(1024, needed);
            int read;
            try {
                read = stream.read(chunk, 0, count);
            } catch (Throwable t) {
                error = t.getClass().getName() + "; " + t.getMessage();
                // The exception text takes precedence over the -1 result in the checks below.
                read = -1;
            }
            // Runs after the first read attempt even when it failed, so readStarted is set before
            // any error return.
            if (firstRead) {
                if (readStarted != null) {
                    readStarted.setEnabled(true);
                }
                TaskScheduler.getInstance().setStatus("tcp read");
                firstRead = false;
            }
            if (error != null) {
                transport.setHost(error);
                if (cancelQueue != null) {
                    cancelQueue.cancel(canceller);
                }
                return false;
            }
            // Each chunk goes straight into the parser; total counts only bytes read by this call.
            if (read > 0) {
                parser.append2(chunk, 0, read);
                total += read;
                if (listener != null) {
                    listener.onEvent();
                }
            } else {
                if (read < 0) {
                    // A closed stream is reported differently depending on whether any byte
                    // arrived during this call.
                    transport.setHost(total == 0 ? "no data" : "stream closed before packet end");
                    if (cancelQueue != null) {
                        cancelQueue.cancel(canceller);
                    }
                    return false;
                }
                // A zero-byte read ends the loop only once a positive timeout has elapsed; with
                // timeout 0 it keeps polling.
                if (timeout > 0 && SystemClock.elapsedRealtime() >= timeout + start) {
                    transport.setHost("read timeout");
                    if (cancelQueue != null) {
                        cancelQueue.cancel(canceller);
                    }
                    return false;
                }
            }
        }
        if (cancelQueue != null) {
            cancelQueue.cancel(canceller);
        }
        return true;
    }

    /**
     * Clears only header-derived fields; buffer, writePos, headerEnd, bodySize and the complete
     * and failed flags are handled by the callers.
     */
    private void reset() {
        this.type = -1;
        this.rawData = null;
        this.bodyLength = 0;
        this.decryptedSize = 0;
        this.inflatedSize = 0;
        this.messageId = 0;
        this.packetId = 0;
        this.duration = 0;
        this.username = null;
        this.network = null;
        this.route = null;
        this.token = null;
        this.key = null;
        this.result = null;
        this.signature = null;
        this.callId = null;
        this.requestId = null;
        this.chunked = false;
    }

    public ProtocolParser copy() {
        ProtocolParser protocolParser = new ProtocolParser();
        protocolParser.copyFrom(this);
        return protocolParser;
    }

    /**
     * Unpacks the source first, so the copy holds the decoded body. Only header and body bytes are
     * copied, and an incomplete source leaves the copy with a null buffer. rawData is shared by
     * reference.
     */
    public void copyFrom(ProtocolParser protocolParser) {
        byte[] copied;
        if (protocolParser.complete) {
            protocolParser.unpackBody();
            int length = protocolParser.headerEnd + protocolParser.bodyLength;
            if (length > 0) {
                copied = AudioUtils.allocateBytes(length);
                System.arraycopy(protocolParser.buffer, 0, copied, 0, length);
            } else {
                copied = null;
            }
        } else {
            copied = null;
        }
        this.buffer = copied;
        this.rawData = protocolParser.rawData;
        this.writePos = protocolParser.writePos;
        this.bodySize = protocolParser.bodySize;
        this.complete = protocolParser.complete;
        this.failed = protocolParser.failed;
        this.type = protocolParser.type;
        this.bodyLength = protocolParser.bodyLength;
        this.decryptedSize = protocolParser.decryptedSize;
        this.inflatedSize = protocolParser.inflatedSize;
        this.messageId = protocolParser.messageId;
        this.packetId = protocolParser.packetId;
        this.duration = protocolParser.duration;
        this.headerEnd = protocolParser.headerEnd;
        this.username = protocolParser.username;
        this.network = protocolParser.network;
        this.route = protocolParser.route;
        this.token = protocolParser.token;
        this.key = protocolParser.key;
        this.result = protocolParser.result;
        this.signature = protocolParser.signature;
        this.callId = protocolParser.callId;
        this.requestId = protocolParser.requestId;
        this.chunked = protocolParser.chunked;
    }

    /**
     * Returns a fresh array of bodyLength bytes; null when the packet is incomplete, when
     * unpacking failed or when the body is empty.
     */
    public byte[] getBody() {
        if (this.complete) {
            unpackBody();
            if (this.bodyLength > 0) {
                byte[] current = this.buffer;
                if (current != null && current.length >= this.headerEnd + this.bodyLength) {
                    byte[] body = AudioUtils.allocateBytes(this.bodyLength);
                    System.arraycopy(this.buffer, this.headerEnd, body, 0, this.bodyLength);
                    return body;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Same conditions as getBody, but decoded as UTF-8 straight from the buffer without copying.
     */
    public String getBodyString() {
        if (this.complete) {
            unpackBody();
            if (this.bodyLength > 0) {
                String text = StringUtils.decodeUtf8(this.buffer, this.headerEnd, this.bodyLength);
                if (text == null) {
                    LogKt.logWarning("ProtocolParser: Failed to convert body data to string");
                }
                return text;
            }
            return null;
        }
        return null;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getCallId() {
        return this.callId;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Covers the header and the current body, and returns "" instead of null.
     */
    public String getText() {
        Connection connection = Analytics.getConnection();
        String text = connection.toText(connection.processRange(this.buffer, 0, this.headerEnd + this.bodyLength));
        return text == null ? "" : text;
    }

    public int getMessageId() {
        return this.messageId;
    }

    /**
     * Needs 1 byte until the header is parsed, then exactly the rest of the packet. With headerEnd
     * 17, bodySize 5 and writePos 19 it returns 17 + 5 - 19 = 3. A complete or failed parser needs
     * 0.
     */
    public int getBytesNeeded() {
        if (this.complete || this.failed) {
            return 0;
        }
        int end = this.headerEnd;
        if (end <= 0) {
            return 1;
        }
        if (this.writePos < this.bodySize + end) {
            return (this.bodySize + this.headerEnd) - this.writePos;
        }
        return 0;
    }

    public String getNetwork() {
        return this.network;
    }

    public int getPacketId() {
        return this.packetId;
    }

    /**
     * Decodes everything written so far, including header, body and any trailing bytes; null when
     * nothing is written or decoding throws.
     */
    public String getHeaderText() {
        if (this.writePos > 0) {
            try {
                return StringUtils.decodeUtf8(this.buffer, 0, this.writePos);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public String getRoute() {
        return this.route;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public boolean isFailed() {
        return this.failed;
    }

    public boolean isChunked() {
        return this.chunked;
    }

    // Drops the parsed packet and keeps any bytes received after it; returns true if those already form a complete packet.
    public boolean discardParsed() {
        // A failed parser recovers by dropping all buffered bytes and header fields.
        if (this.failed) {
            this.complete = false;
            this.failed = false;
            this.writePos = 0;
            this.headerEnd = 0;
            this.bodySize = 0;
            reset();
            return false;
        }
        // An unfinished packet is left untouched.
        if (!this.complete) {
            return false;
        }
        // Bytes already received for the next packet, past this packet's body slot.
        int remaining = this.writePos - this.headerEnd - this.bodySize;
        this.complete = false;
        if (remaining > 0) {
            System.arraycopy(this.buffer, this.headerEnd + this.bodySize, this.buffer, 0, remaining);
            this.writePos = remaining;
            append2(null, 0, 0);
            if (this.failed) {
                this.complete = false;
                this.failed = false;
                this.writePos = 0;
                this.headerEnd = 0;
                this.bodySize = 0;
                reset();
                return false;
            }
            return this.complete;
        }
        // With no leftover bytes, the parser starts empty for the next packet.
        this.writePos = 0;
        this.headerEnd = 0;
        this.bodySize = 0;
        reset();
        return false;
    }

    public boolean verify(Authenticator authenticator) {
        // Only a complete packet with a signature header is checked; without an authenticator or
        // signature the result is false.
        if (authenticator != null && !ImageUtils.isEmpty(this.signature) && this.complete) {
            // rawData holds the body as received once unpackBody has decoded it; otherwise the
            // body slot still holds the wire bytes.
            byte[] original = this.rawData;
            if (original != null) {
                return authenticator.verifySignature(original, 0, original.length, this.signature);
            }
            return authenticator.verifySignature(this.buffer, this.headerEnd, this.bodySize, this.signature);
        }
        return false;
    }

    public void append2(byte[] data, int offset, int length) {
        int capacity;
        // Once failed, input is ignored until discardParsed() clears the state.
        if (this.failed) {
            LogKt.logWarning("ProtocolParser: Incorrect parser state");
            return;
        }
        if (data != null) {
            // An out-of-range slice is logged and dropped, but the completeness check at the end
            // still runs.
            if (offset < 0 || length < 0 || offset + length > data.length) {
                LogKt.logWarning("ProtocolParser: An attempt to write invalid data");
            } else {
                byte[] existing = this.buffer;
                if (existing == null) {
                    capacity = 0;
                } else {
                    capacity = existing.length;
                }
                if (this.writePos + length > capacity) {
                    // Grows to the next multiple of 512, so writePos 1000 plus 100 new bytes gives
                    // 1536.
                    byte[] grown = AudioUtils.allocateBytes((this.writePos + length + 512 - 1) / 512 * 512);
                    if (capacity > 0 && this.writePos > 0 && this.buffer != null) {
                        System.arraycopy(this.buffer, 0, grown, 0, this.writePos);
                    }
                    this.buffer = grown;
                }
                byte[] target = this.buffer;
                if (target != null) {
                    System.arraycopy(data, offset, target, this.writePos, length);
                }
                this.writePos += length;
                // Header parsing is retried on every append until headerEnd is set; fields are
                // reset first so a partial attempt leaves nothing behind.
                if (this.headerEnd < 1 && this.writePos > 2) {
                    this.headerEnd = 0;
                    this.bodySize = 0;
                    reset();
                    // Text header: "LT\n", then "name:value" lines, ended by an empty line
                    if (this.buffer[0] == 76 && this.buffer[1] == 84 && this.buffer[2] == 10) {
                        int pos = 3;
                        byte previous = this.buffer[2];
                        while (true) {
                            // Without the blank line yet, headerEnd stays 0 and the next append
                            // rescans from byte 3.
                            if (pos >= this.writePos) {
                                break;
                            }
                            byte current = this.buffer[pos];
                            // Looks for two newlines in a row; the byte after the second is the
                            // first body byte.
                            if (current != 10 || previous != 10) {
                                pos++;
                                previous = current;
                            } else {
                                // For "LT\nct:json\ncl:5\n\n" the second newline is at 16, so
                                // headerEnd is 17, and five body bytes make the packet complete at
                                // writePos 22.
                                this.headerEnd = pos + 1;
                                int contentLength = -1;
                                int lineStart = 3;
                                int colon = -1;
                                try {
                                    // Walks each line up to the blank line, remembering the first
                                    // colon; lines without a colon or with an empty value are
                                    // skipped.
                                    for (int i = 4; i < this.headerEnd - 1; i++) {
                                        byte b = this.buffer[i];
                                        if (b == 58 && colon < 0) {
                                            colon = i;
                                        }
                                        if (b == 10) {
                                            if (colon >= 0) {
                                                int valueLength = i - colon - 1;
                                                if (valueLength > 0) {
                                                    int nameLength = colon - lineStart;
                                                    String name = new String(this.buffer, lineStart, nameLength, "UTF-8");
                                                    String value = new String(this.buffer, colon + 1, valueLength, "UTF-8");
                                                    // Names are matched by length, then exactly and
                                                    // case-sensitively; unknown names are ignored.
                                                    if (nameLength == 1) {
                                                        if (name.equals("c")) {
                                                            this.chunked = !value.equals("0");
                                                        }
                                                    } else if (nameLength == 2) {
                                                        int kind = -1;
                                                        // The case labels are the String hash codes of the
                                                        // two-letter names; equals() rules out a different
                                                        // name with the same hash.
                                                        switch (name.hashCode()) {
                                                            case 3177:
                                                                if (name.equals("cl")) {
                                                                    kind = 1;
                                                                }
                                                                break;
                                                            case 3185:
                                                                if (name.equals("ct")) {
                                                                    kind = 0;
                                                                }
                                                                break;
                                                            case 3529:
                                                                if (name.equals("nw")) {
                                                                    kind = 3;
                                                                }
                                                                break;
                                                            case 3650:
                                                                if (name.equals("rt")) {
                                                                    kind = 4;
                                                                }
                                                                break;
                                                            case 3707:
                                                                if (name.equals("to")) {
                                                                    kind = 5;
                                                                }
                                                                break;
                                                            case 3737:
                                                                if (name.equals("un")) {
                                                                    kind = 2;
                                                                }
                                                                break;
                                                        }
                                                        switch (kind) {
                                                            case 0:
                                                                this.type = parseType(value);
                                                                break;
                                                            case 1:
                                                                // A non-numeric value throws NumberFormatException
                                                                // and fails the whole header, as for the other
                                                                // numeric fields.
                                                                contentLength = Integer.parseInt(value);
                                                                break;
                                                            case 2:
                                                                this.username = value;
                                                                break;
                                                            case 3:
                                                                this.network = value;
                                                                break;
                                                            case 4:
                                                                this.route = value;
                                                                break;
                                                            case 5:
                                                                this.token = value;
                                                                break;
                                                        }
                                                    } else if (nameLength == 3) {
                                                        switch (name) {
                                                            case "cid":
                                                                this.callId = value;
                                                                break;
                                                            case "dur":
                                                                this.duration = Integer.parseInt(value);
                                                                break;
                                                            case "icl":
                                                                this.inflatedSize = Integer.parseInt(value);
                                                                break;
                                                            case "key":
                                                                this.key = value;
                                                                break;
                                                            case "mid":
                                                                this.messageId = Integer.parseInt(value);
                                                                break;
                                                            case "ocl":
                                                                this.decryptedSize = Integer.parseInt(value);
                                                                break;
                                                            case "pid":
                                                                this.packetId = Integer.parseInt(value);
                                                                break;
                                                            case "res":
                                                                this.result = value;
                                                                break;
                                                            case "rid":
                                                                this.requestId = value;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else if (nameLength == 4 && name.equals("sign")) {
                                                        this.signature = value;
                                                    }
                                                }
                                            }
                                            lineStart = i + 1;
                                            colon = -1;
                                        }
                                    }
                                } catch (NumberFormatException | UnsupportedEncodingException e) {
                                    this.failed = true;
                                }
                                // A text header must carry cl, or the packet fails; when present,
                                // the body slot and usable length both start at cl.
                                if (this.failed) {
                                    LogKt.logWarning("ProtocolParser: Failed to parse packet header");
                                } else if (contentLength < 0) {
                                    this.failed = true;
                                } else {
                                    this.bodyLength = contentLength;
                                    this.bodySize = contentLength;
                                }
                                break;
                            }
                        }
                    } else if (this.writePos >= 8) {
                        // Binary header: 2-byte body size, 4-byte message id, 2-byte packet id, little endian
                        this.headerEnd = 8;
                        // Bytes 0x0A 0x00 give a body of 10; sizes of 4096 or more fail the
                        // packet.
                        int size = (this.buffer[0] & 255) + ((this.buffer[1] & 255) << 8);
                        this.bodyLength = size;
                        this.bodySize = size;
                        // The message id uses all 32 bits, so a set top bit makes it negative and
                        // fails the packet.
                        int id = (this.buffer[2] & 255) + ((this.buffer[3] & 255) << 8) + ((this.buffer[4] & 255) << 16) + ((this.buffer[5] & 255) << 24);
                        this.messageId = id;
                        this.packetId = (this.buffer[6] & 255) + ((this.buffer[7] & 255) << 8);
                        if (size < 0 || size >= 4096 || id < 0 || this.packetId < 0) {
                            this.failed = true;
                            int logLength = this.writePos;
                            if (logLength > 64) {
                                logLength = 64;
                            }
                            // Logs at most the first 64 bytes, with line breaks flattened to
                            // spaces.
                            String text = StringUtils.decodeUtf8(this.buffer, 0, logLength);
                            LogKt.logWarning("ProtocolParser: Failed to parse packet (" + (text == null ? text : text.replace('\r', ' ').replace('\n', ' ')) + ")");
                        } else {
                            this.type = 1;
                        }
                    }
                }
            }
        }
        // Complete once the header is known and header plus body slot bytes are buffered; extra
        // bytes stay for discardParsed().
        int end = this.headerEnd;
        if (end > 0 && !this.failed && this.writePos >= end + this.bodySize) {
            this.complete = true;
        }
    }
}
