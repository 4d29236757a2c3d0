/*
 * Holds one image entry in the history and answers the upload, retry and display checks asked of
 * it. Its state sits in plain fields that the generic accessors reach by index. getFlag and
 * setFlagFor map ints 0 to 8, getPositionFor and setPositionFor map longs 0 to 4, and getTextFor
 * and setTextFor map strings 0 to 4 and 6. isVoice, isAudio and isTextKind name those same
 * indices. The predicates combine the direction flag outgoing with status (flag 0), state (flag
 * 1), retries (flag 2) and ownerStatus (flag 8).
 */
package app.history;

import app.device.Clock;

import app.roster.ChannelUser;

import chat.messages.ChatMessage;

import com.seldezo.platform.ImageUtils;

import contact.Contact;


public class ImageMessage extends MessageItem {

	@Override
	public int getOwnerStatus() {
		return ownerStatus;
	}

	@Override
	public void setSender(String value) {
		sender = value;
	}

	@Override
	public boolean isSendable() {
		// True only when outgoing is false and both status and state are 0.
		return (!outgoing) && (status == 0) && (state == 0);
	}

	@Override
	public boolean canRetryUpload() {
		// All five conditions must hold: a remote path is set, outgoing is true, the timestamp
		// plus 7200000 is still later than Clock.getBaseTime(), and both sender and recipient are
		// empty.
		return (!ImageUtils.isEmpty(remotePath)) && outgoing && (getTimestamp() + 7200000L > Clock.getBaseTime()) && (ImageUtils.isEmpty(sender)) && (ImageUtils.isEmpty(recipient));
	}

	@Override
	public boolean isUploadPending() {
		// Any ownerStatus other than 0 rules this out. With ownerStatus 0, status 0 is pending
		// outright, and status 2, 3 or 4 is pending unless state is 1. For example, status 3 with
		// state 1 gives false, and status 3 with state 2 gives true.
		if (ownerStatus == 0)
			return (status == 0) || (((status == 2) || (status == 3) || (status == 4)) && (state != 1));
		return false;
	}

	@Override
	public boolean needsAttention() {
		// True as soon as any one holds: outgoing false, status 1, state 1 or 2, or a nonzero
		// ownerStatus.
		return ((!outgoing) || (status == 1) || (state == 2) || (state == 1) || (ownerStatus != 0));
	}

	@Override
	public void setSource(ChannelUser value) {
		// Stores the result of value.copy() rather than value itself; null stays null.
		source = ((value != null) ? value.copy() : null);
	}

	@Override
	public void setDraft(String value) {
		draft = value;
	}

	@Override
	public void setCaption(String value) {
		caption = value;
	}

	@Override
	public void setFlagFor(int index, int value) {
		switch (index) {
		case 0:
			status = value;
			break;
		case 1:
			state = value;
			break;
		case 2:
			retries = value;
			break;
		case 3:
			retryCount = value;
			break;

		case 4:
			width = value;
			break;
		case 5:
			count = value;
			break;
		case 6:
			height = value;
			break;
		case 7:
			level = value;
			break;
		case 8:
			ownerStatus = value;
			break;
		}
	}

	@Override
	public long getTime() {
		return this.time;
	}

	@Override
	public void setPositionFor(int index, long value) {
		// Position indices are 0 time, 1 size, 2 sequence, 3 deadline and 4 the inherited
		// timestamp. getPositionFor mirrors this, and other indices are dropped.
		switch (index) {
		case 0:
			time = value;
			break;
		case 1:
			size = value;
			break;
		case 2:
			sequence = value;
			break;
		case 3:
			deadline = value;
			break;
		case 4:
			timestamp = value;
			break;
		}
	}

	@Override
	public boolean canRetryAfterFailure() {
		// Adds to isUploadPending that outgoing is false, the item isn't deleted and retries is
		// not Integer.MAX_VALUE, so setting flag 2 to that value ends these retries.
		return (!outgoing) && (!isDeleted()) && (retries != Integer.MAX_VALUE) && isUploadPending();
	}

	@Override
	public void setTimeFor(int index, long value) {
		status = index;
		time = value;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setTextFor(int index, String value) {
		// Text indices are 0 the parts, split on commas, 1 caption, 2 hash, 3 localPath, 4
		// remotePath and 6 currentChannelId. Any other index, 5 included, goes to the superclass.
		switch (index) {
		case 0:
			parts = ImageUtils.split(value, ",");
			break;
		case 1:
			caption = value;
			break;

		case 2:
			hash = value;
			break;
		case 3:
			localPath = value;
			break;
		case 4:
			remotePath = value;
			break;
		case 6:
			currentChannelId = value;
			break;
		default:
			super.setTextFor(index, value);
		}
	}

	@Override
	public void setTitle(String value) {
		title = value;
	}

	@Override
	public void setWidth(int value) {
		width = value;
	}

	@Override
	public void setLabel(String value) {
		// Writes remotePath, the same field as text 4 and getRemotePath.
		this.remotePath = value;
	}

	@Override
	public void setHeight(int value) {
		height = value;
	}

	/**
	 * Flag 1, the transfer state (2 the small copy, 1 both copies up or down), which the history row reads as the
	 * priority (1 done); the row's state is a download state (1 downloading, 3 failed) that an image doesn't keep.
	 */
	@Override
	public int getPriority() {
		return state;
	}

	@Override
	public void setImageCount(int value) {
		count = value;
	}

	@Override
	public String getText() {
		// Reads recipient, the field that setText writes and getRecipientName also returns.
		return recipient;
	}

	@Override
	public int getType() {
		return 8;
	}

	@Override
	public int getRetries() {
		return retries;
	}

	@Override
	public void setText(String value) {
		recipient = value;
	}

	@Override
	public void setLevel(int value) {
		level = value;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void setDeadline(long value) {
		deadline = value;
	}

	@Override
	public void setKind(int value) {
		// Writes retries (flag 2), the value that getRetries and getTransferError read.
		retries = value;
	}

	@Override
	public void setOwnerStatus(int value) {
		ownerStatus = value;
	}

	@Override
	public boolean isAudio(int index) {
		// Adds position indices 0 to 4 to whatever the superclass accepts.
		return (super.isAudio(index)) || (index == 0) || (index == 1) || (index == 2) || (index == 3) || (index == 4);
	}

	@Override
	public int getDisplayFlags() {
		// Only state 1 yields a flag: 8 when outgoing is true and 4 when it is false. Every other
		// state gives 0.
		if (outgoing) {
			if (state == 1)
				return 8;
		} else if (state == 1) {
			return 4;
		}
		return 0;
	}

	@Override
	public boolean isTextKind(int index) {
		// Text indices 0 to 4 and 6 belong to this class; 5 and the rest depend on the superclass.
		return (index == 0) || (index == 1) || (index == 2) || (index == 3) || (index == 4) || (index == 6) || (super.isTextKind(index));
	}

	public String getLocalPath() {
		return localPath;
	}

	@Override
	public String getSender() {
		return sender;
	}

	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public String getMimeType() {
		return "image/jpeg";
	}

	public void setStatus(int value) {
		status = value;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getRemotePath() {
		return remotePath;
	}

	@Override
	public boolean expireOld(long timeAt) {
		// Fires at most once per image. It needs retryCount 0, outgoing and remote both true, and
		// the timestamp at least 604800000 before timeAt. It then sets retryCount to 3, so the
		// next call fails the first test, and it drops localPath.
		if ((retryCount == 0) && (outgoing) && (remote) && (getTimestamp() + 604800000L <= timeAt)) {
			retryCount = 3;
			localPath = null;
			return true;
		}
		return false;
	}

	public String getHash() {
		return hash;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public String[] getParts() {
		return parts;
	}

	public long getSize() {
		return size;
	}

	@Override
	public String getDraft() {
		return draft;
	}

	/** The image's id (its media id on the server), the value getDraft reads. */
	public String getSource() {
		return draft;
	}

	/** Flag 1: the transfer state (1 done). */
	public int getTransferStatus() {
		return state;
	}

	/** Flag 2: the failed attempts; Integer.MAX_VALUE once no retry is left. */
	public int getTransferError() {
		return retries;
	}

	/** Flag 3: the review result (1 approved, 2 declined, 0 none). */
	public int getReviewStatus() {
		return retryCount;
	}

	/** Text 2: who reviewed the image. */
	public String getReviewedBy() {
		return hash;
	}

	public String getRecipientName() {
		return recipient;
	}

	@Override
	public String getSubchannel() {
		return subchannel;
	}

	@Override
	public void setSubchannel(String value) {
		subchannel = value;
	}

	public boolean isChannelMessage() {
		return remote;
	}

	/** Only images that others sent (received: the direction flag is set) can be reported. */
	public boolean canBeReported() {
		return outgoing;
	}

	public void setLocalPath(String value) {
		localPath = value;
	}

	@Override
	public void setState(int value) {
		state = value;
	}

	public void setCurrentChannel(Contact channel, long time) {
		// Sets sequence (position 2) and currentChannelId (text 6) from the same time, so the key
		// stays in step with the sequence.
		sequence = time;
		currentChannelId = MessageItem.buildKey(channel, time);
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public int getImageCount() {
		return count;
	}

	public void setHash(int retryCount, String hash) {
		// Writes flag 3 and text 2 in one call.
		this.retryCount = retryCount;
		this.hash = hash;
	}

	@Override
	public ChannelUser getFile() {
		return source;
	}

	public void setParts(String[] parts) {
		this.parts = parts;
	}

	public void setSize(long value) {
		size = value;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public long getDeadline() {
		return deadline;
	}

	@Override
	public ChannelUser getPresence() {
		return source;
	}

	@Override
	public int getFlag(int index) {
		switch (index) {
		case 0:
			return status;
		case 1:
			return state;
		case 2:
			return retries;
		case 3:
			return retryCount;
		case 4:
			return width;
		case 5:
			return count;
		case 6:
			return height;
		case 7:
			return level;
		case 8:
			return ownerStatus;
		}
		// Unknown indices read as 0, just as getPositionFor gives 0L.
		return 0;
	}

	@Override
	public long getSequence() {
		return sequence;
	}

	@Override
	public long getPositionFor(int index) {
		switch (index) {
		case 0:
			return time;
		case 1:
			return size;
		case 2:
			return sequence;
		case 3:
			return deadline;
		case 4:
			return timestamp;
		}
		return 0L;
	}

	@Override
	public String getCurrentChannelId() {
		return currentChannelId;
	}

	@Override
	public boolean isReady() {
		return outgoing;
	}

	@Override
	public String getTextFor(int index) {
		switch (index) {
		case 0:
			String value = ImageUtils.join(parts, ",");
			// Null fields read as empty strings, so text 0 with no parts gives "" rather than
			// null.
			return value != null ? value : "";
		case 1:
			return caption != null ? caption : "";
		case 2:
			return hash != null ? hash : "";
		case 3:
			return localPath != null ? localPath : "";
		case 4:
			return remotePath != null ? remotePath : "";
		case 6:
			return currentChannelId != null ? currentChannelId : "";
		}
		return super.getTextFor(index);
	}

	@Override
	public boolean isIdle() {
		// Same test as the ownerStatus check that opens isUploadPending.
		return ownerStatus == 0;
	}

	public ImageMessage(boolean outgoing) {
		this.ownerStatus = 0;
		this.outgoing = outgoing;
	}

	public ImageMessage(long id, String className, long sequence) {
		// The current account id goes to the superclass. allowEdit false leaves name, source and
		// remote unset here. size takes sequence when it is positive, else the id; for example, id
		// 500 with sequence 0 gives size 500.
		this(id, HistoryManager.currentAccountId(), false, null, null, className, sequence > 0L ? sequence : id);
	}

	public ImageMessage(long id, String fileName, String valueChanged, ChannelUser file, String oldFileName) {
		this(id, fileName, true, valueChanged, file, oldFileName, 0L);
		// A sent image: the direction flag means received (isSendable and the upload checks read it so).
		outgoing = false;
	}

	public ImageMessage(ChatMessage message) {
		// The delegated constructor leaves size at 0. It is replaced below with the message start
		// time. The image's id, its source, is the message's server id (its subject); the message
		// carries no caption, so text 1 stays empty.
		this(message.getMessageId(), null, true, message.getContact().getName(), (ChannelUser) message.getAuthorInfo(), message.getSubject(), 0L);
		size = message.getStartTime();
		title = (message.getBody() == null ? null : message.getBody().toString());
		parts = message.getTags();
		// Sets sequence to the message timestamp and derives currentChannelId from the contact and
		// that timestamp.
		setCurrentChannel(message.getContact(), message.getTimestamp());
		finished = false;
		// time (position 0) takes the message id, the same value passed on as the superclass id.
		time = message.getMessageId();
		status = 0;
		sender = message.getSource();
		recipient = message.getMessageText();
		subchannel = message.getLanguage();
		retryCount = message.getRetryCount();
		hash = message.getDisplayName();
		text = (message.getSummary() == null ? null : message.getSummary().toString());
		position = message.getStartMs();
	}

	private ImageMessage(long id, String fileName, boolean allowEdit, String contactName, ChannelUser file, String className, long sequence) {
		
		// name, source and remote are set only when allowEdit is true, and remote then records
		// whether a source user was given. className becomes draft, and the last argument lands in
		// size, not in sequence.
		super(id, true, fileName);
		ownerStatus = 0;
		outgoing = allowEdit;
		if (allowEdit) {
			name = contactName;
			source = file;
			remote = (file != null);
		}
		draft = className;
		this.size = sequence;
	}

	@Override
	public boolean isVoice(int index) {
		// Every flag index from 0 to 8 counts, matching the cases of getFlag.
		return (index == 0) || (index == 1) || (index == 2) || (index == 3) || (index == 4) || (index == 5) || (index == 6)
				|| (index == 7) || (index == 8);
	}

	private int width;
	private int height;
	private long size;
	private long time;
	private String title;
	private String caption;
	private int count;
	private String[] parts;
	private int retries;
	protected String recipient;
	private String hash;
	private String localPath;
	private String remotePath;

	protected String sender;
	private int status;
	private String draft;
	private int state;
	private ChannelUser source;
	private int level;
	private long deadline;
	private long sequence;
	private String currentChannelId;
	private int retryCount;
	private int ownerStatus;
	private boolean outgoing;
	private String subchannel;
}
