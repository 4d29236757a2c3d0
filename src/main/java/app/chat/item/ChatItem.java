/*
 * Holds one chat list item that can be read from and written to JSON, plus a shared comparator
 * that orders items by sortKey. fromJson accepts only certain item types: it reads the required
 * id, time and incoming flags, then fills the rest through setters. toJson writes the fields back
 * under the same short keys, and copy duplicates every field. getTimestamp and isPendingAction
 * derive their results from the stored fields, and compareTo hands off to the comparator from
 * getSortComparator.
 */
package app.chat.item;

import com.seldezo.platform.ImageUtils;

import app.device.ObjectComparator;
import app.history.MessageItem;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.NetworkProfile;
import app.session.JsonUtils;
import app.session.LongValue;
import contact.Timestamped;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatItem implements Timestamped, Comparable {
	public ChatItem(int type, String id, long time, boolean incoming, String text, int kind, String name, String fullName, String hid) {
		this.itemType = type;
		this.id = id;
		this.time = time;
		this.incoming = incoming;
		this.text = text;
		this.kind = kind;
		this.name = name;
		this.fullName = fullName;
		this.hid = hid;
		// trustLevel is reset to 0 explicitly; every field not passed in keeps its Java default
		// until a setter or fromJson fills it.
		this.trustLevel = 0;
	}

	private String id;
	private long time;
	/**
	 * sortKey is the only value the shared sort comparator reads, yet neither toJson nor fromJson
	 * carries it, so it must be set again after loading.
	 */
	private long sortKey;
	/**
	 * When positive, deleteTime replaces time in getTimestamp; zero means it is unset.
	 */
	private long deleteTime;
	private boolean incoming;
	private int status;
	private long statusTime;
	private String text;
	/**
	 * kind comes from the JSON key "type" and defaults to -1; toString treats only 0 as a user.
	 */
	private int kind;
	private String name;
	private String fullName;
	private int itemType;
	private Contact target;
	private ChannelUser author;
	private String subchannel;
	private String channelUser;
	private String hid;
	private int readCount;
	private int recipientCount;
	private int trustLevel;
	private String[] servers;
	private String sessionId;

	private String source;
	private long transmitTime;
	private int level;
	private double latitude;
	private double longitude;
	private double accuracy;
	private String emergencyId;
	private boolean emergencyStarted;
	private MessageItem.ConnectionState emergencyEndReason;

	public void setServersAndSessionId(String[] servers, String sessionId) {
		this.servers = servers;
		this.sessionId = sessionId;
	}

	public void setTrustLevel(int value) {
		trustLevel = value;
	}

	public int getTrustLevel() {
		return trustLevel;
	}

	public void setChannelUser(String value) {
		channelUser = value;
	}

	public String getChannelUser() {
		return channelUser;
	}

	public void setSubchannel(String value) {
		subchannel = value;
	}

	public String getSubchannel() {
		return subchannel;
	}

	/**
	 * The subchannel a channel message went to names the role it was for ("admin" for a message
	 * to the channel's admins).
	 */
	public String getRecipientRole() {
		return subchannel;
	}

	public void setAuthor(ChannelUser value) {
		// The caller's object is not stored; the result of value.copy() is kept instead, whereas
		// copy() further down assigns the author directly.
		author = null != value ? value.copy() : null;
	}

	public ChannelUser getAuthor() {
		return author;
	}

	public void setTarget(Contact value) {
		target = value;
	}

	public Contact getTarget() {
		return target;
	}

	public void setFullName(String value) {
		this.fullName = value;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public String getFullName() {
		return fullName;
	}

	public double getLatitude() {
		return latitude;
	}

	public int getLevel() {
		return level;
	}

	public double getLongitude() {
		return longitude;
	}

	public String[] getServers() {
		return servers;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSource() {
		return source;
	}

	public long getTime() {
		return time;
	}

	public long getTransmitTime() {
		return transmitTime;
	}

	public void setKind(int value) {
		this.kind = value;
	}

	public void setDeleteTime(long value) {
		deleteTime = value;
	}

	public void setEmergencyEndReason(MessageItem.ConnectionState value) {
		emergencyEndReason = value;
	}

	public void setEmergencyId(String value) {
		emergencyId = value;
	}

	public void setEmergencyStarted(boolean value) {
		emergencyStarted = value;
	}

	public void setHid(String value) {
		this.hid = value;
	}

	public void setId(String value) {
		this.id = value;
	}

	public void setIncoming(boolean value) {
		this.incoming = value;
	}

	public void setLatitude(double value) {
		latitude = value;
	}

	public void setLongitude(double value) {
		longitude = value;
	}

	public void setAccuracy(double value) {
		accuracy = value;
	}

	public void setLevel(int value) {
		level = value;
	}

	public void setTransmitTime(long value) {
		transmitTime = value;
	}

	public void setRecipientCount(int value) {
		recipientCount = value;
	}

	public void setReadCount(int value) {
		readCount = value;
	}

	public void setSortKey(long value) {
		sortKey = value;
	}

	public void setItemType(int value) {
		itemType = value;
	}

	public void setText(String value) {
		this.text = value;
	}

	public void setTime(long value) {
		this.time = value;
	}

	public void setSource(String value) {
		this.source = value;
	}

	@Override
	public long getTimestamp() {
		// For example, deleteTime 0 with time 1000 gives 1000, while deleteTime 2000 gives 2000; a
		// negative deleteTime also falls back to time.
		return deleteTime > 0 ? deleteTime : time;
	}

	public void setStatusAndTime(int status, long statusTime) {
		this.status = status;
		this.statusTime = statusTime;
	}

	public static ChatItem fromJson(JSONObject obj) {
		try {
			if (null != obj) {
				// A missing itemType counts as 1; any type outside the listed set returns null
				// before any other key is read.
				int itemType = obj.optInt("itemType", 1);
				if (itemType == 1
					|| itemType == 2
					|| itemType == 8
					|| itemType == 512
					|| itemType == 4096
					|| itemType == 8192
					|| itemType == 32768) {
					// getString, getLong and getBoolean throw JSONException when the key is
					// missing or has the wrong type, and the catch below turns that into a null
					// result. The optString reads give an empty string for missing keys, except
					// subchannel and channel_user, which default to null.
					String id = obj.getString("id");
					long time = obj.getLong("time");
					boolean incoming = obj.getBoolean("incoming");
					String text = obj.optString("text");
					int kind = obj.optInt("type", -1);
					String name = obj.optString("name");
					String fullName = obj.optString("full_name");
					String hid = obj.optString("hid");
					ChatItem ret = new ChatItem(itemType, id, time, incoming, text, kind, name, fullName, hid);
					ret.deleteTime = obj.optLong("dtime");
					// An author is set on every parsed item, built from empty strings when the
					// keys are missing; for types 2 and 4096 isPendingAction tests author against
					// null, so that result depends on what createFull returns here.
					ret.setAuthor(ChannelUser.Companion.createFull(obj.optString("author"), obj.optString("author_full_name"), 0, 0,
							obj.optString("crosslink_id"), obj.optString("crosslink_company"), null, obj.optString("crosslink_sender")));
					ret.setSubchannel(obj.optString("subchannel", null));
					ret.setChannelUser(obj.optString("channel_user", null));
					int status = obj.optInt("st");
					long statusTime = obj.optLong("sts");
					ret.setStatusAndTime(status, statusTime);
					if (obj.has("tr")) {
						// "tr" may hold a number or a boolean. optInt falls back to -1 when the
						// value is not numeric; a boolean true then maps to 1 and anything else to
						// 0. For example, "tr": true gives 1 and "tr": 3 gives 3, while a missing
						// key leaves the level at 0.
						int tr = obj.optInt("tr", -1);
						if (tr == -1)
							tr = (obj.optBoolean("tr") ? (byte) 1 : 0);
						ret.setTrustLevel(tr);
					}
					ret.setRecipientCount(obj.optInt("rcp"));
					ret.setReadCount(obj.optInt("rc"));
					String[] servers = JsonUtils.toStringArray(obj.opt("srv"), 1);
					String sessionId = obj.optString("sid");
					ret.setServersAndSessionId(servers, sessionId);
					ret.setSource(obj.optString("src"));
					ret.setTransmitTime(obj.optLong("tts"));
					ret.setLevel(obj.optInt("level"));
					ret.setLatitude(obj.optDouble("lat", 0));
					ret.setLongitude(obj.optDouble("lon", 0));
					ret.setAccuracy(obj.optDouble("acc", 0));
					ret.setEmergencyId(obj.optString("emergency_id"));
					ret.setEmergencyStarted(obj.optBoolean("emergency_start"));
					int emergencyEndReason = obj.optInt("emergency_end_reason");
					// Only code 1 maps to DISCONNECT; any other code, including a missing key read
					// as 0, leaves the reason null.
					ret.setEmergencyEndReason(emergencyEndReason == 1 ? MessageItem.ConnectionState.DISCONNECT : null);
					return ret;
				}
			}
		} catch (JSONException ignored) {
		}

		return null;
	}

	public String getHid() {
		return hid;
	}

	public String getId() {
		return id;
	}

	public int getReadCount() {
		return readCount;
	}

	public int getRecipientCount() {
		return recipientCount;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * A recents item keeps no retry count: a failed transfer shows through status 1, so this is
	 * never Integer.MAX_VALUE.
	 */
	public int getTransferError() {
		return 0;
	}

	public int getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return itemType;
	}

	public int getItemType() {
		return itemType;
	}

	public long getDeleteTime() {
		return deleteTime;
	}

	public boolean hasEmergencyId() {
		return !ImageUtils.isEmpty(emergencyId);
	}

	public boolean isEmergencyStarted() {
		return emergencyStarted;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public MessageItem.ConnectionState getEmergencyEndReason() {
		return emergencyEndReason;
	}

	public String getEmergencyId() {
		return emergencyId;
	}

	public long getSortKey() {
		return sortKey;
	}

	public String getText() {
		return text;
	}

	public boolean isPendingAction() {
		switch (itemType) {
			case 1:
				// Incoming type 1 items are never pending; outgoing ones stay pending while status
				// is nonzero (status 2 gives true, status 0 gives false).
				return incoming ? false : status != 0;
			case 2:
				// Types 2 and 4096 both need a nonzero statusTime and no author; type 2
				// additionally needs level 0.
				return statusTime != 0 && author == null && level == 0;
			case 4096:
				return statusTime != 0 && author == null;
			case 8:
				// Type 8 is always pending and type 512 only needs a nonzero statusTime. Every
				// other type, including 8192 and 32768 that fromJson accepts, is never pending.
				return true;
			case 512:
				return statusTime != 0;
			default:
				return false;
		}
	}

	@Override
	public String toString() {
		// Every kind other than 0, including the parsed default of -1, is labelled as a channel.
		return this.name + (this.kind == 0 ? " user" : " channel");
	}

	@Override
	public int compareTo(Object another) {
		// The argument is cast, so a non-ChatItem argument throws ClassCastException. The order is
		// ascending sortKey, which differs from ChatItemComparator's newest-first time order.
		return getSortComparator().compare(this, (ChatItem) another);
	}

	public JSONObject toJson() {
		// text and hid are left out when empty, and level when 0; fromJson reads them back as an
		// empty string or 0.
		JSONObject ret = new JSONObject();
		try {
			ret.put("itemType", itemType);
			ret.put("id", id);
			ret.put("time", time);
			ret.put("dtime", deleteTime);
			ret.put("incoming", incoming);
			if (!ImageUtils.isEmpty(text))
				ret.put("text", text);
			if (level != 0)
				ret.put("level", level);
			ret.put("type", kind);
			ret.put("name", name);
			ret.put("full_name", fullName);

			ChannelUser author = this.author;
			if (null != author) {
				ret.put("author", author.getName());
				ret.put("author_full_name", author.getSubtitle());

				NetworkProfile networkInfo = author.getLocation();
				if (null != networkInfo) {
					ret.put("crosslink_id", networkInfo.getId());
					ret.put("crosslink_company", networkInfo.getColor());
					ret.put("crosslink_sender", author.getDescription());
				}
			}
			ret.put("subchannel", subchannel);
			ret.put("channel_user", channelUser);
			if (!ImageUtils.isEmpty(hid))
				ret.put("hid", hid);
			ret.put("st", status);
			ret.put("sts", statusTime);
			ret.put("rc", readCount);

			// A single server is written as a plain string and several as an array; a null array
			// leaves the key out.
			if (null != servers) {
				if (servers.length == 1)
					ret.put("srv", servers[0]);
				else {
					JSONArray srvs = new JSONArray();
					for (String server : servers)
						srvs.put(server);
					ret.put("srv", srvs);
				}
			}
			ret.put("sid", sessionId);
			ret.put("tr", trustLevel);
			ret.put("rcp", recipientCount);
			ret.put("src", source);
			ret.put("tts", transmitTime);
			ret.put("lat", latitude);
			ret.put("lon", longitude);
			ret.put("acc", accuracy);
			if (!ImageUtils.isEmpty("emergency_id"))
				ret.put("emergency_id", emergencyId);
			ret.put("emergency_start", emergencyStarted);
			MessageItem.ConnectionState emergencyEndReason = this.emergencyEndReason;
			if (null != emergencyEndReason)
				ret.put("emergency_end_reason", MessageItem.ConnectionState.codeOf(emergencyEndReason));
		} catch (JSONException ignored) {
			// Any JSONException discards the partly filled object and returns null.
			return null;
		}
		return ret;
	}

	public ChatItem copy() {
		// The copy is shallow: target, author and the servers array are the same objects as in the
		// original, so changing the array's contents affects both items.
		ChatItem ret = new ChatItem(this.itemType, this.id, this.time, this.incoming, this.text, this.kind, this.name, this.fullName, this.hid);
		ret.deleteTime = this.deleteTime;
		ret.sortKey = this.sortKey;
		ret.target = this.target;
		ret.author = this.author;
		ret.subchannel = this.subchannel;
		ret.channelUser = this.channelUser;
		ret.status = this.status;
		ret.statusTime = this.statusTime;
		ret.servers = this.servers;
		ret.sessionId = this.sessionId;
		ret.trustLevel = this.trustLevel;
		ret.readCount = this.readCount;
		ret.recipientCount = this.recipientCount;
		ret.source = this.source;
		ret.transmitTime = this.transmitTime;
		ret.level = this.level;
		ret.latitude = this.latitude;
		ret.longitude = this.longitude;
		ret.accuracy = this.accuracy;
		ret.emergencyId = this.emergencyId;
		ret.emergencyStarted = this.emergencyStarted;
		ret.emergencyEndReason = this.emergencyEndReason;
		return ret;
	}

	public static ObjectComparator getSortComparator() {
		// Built on the first call and then cached in the static field, so every caller shares one
		// instance.
		ObjectComparator ret = sortComparator;
		if (null == ret) {
			ret = new ObjectComparator() {
				@Override
				public int compare(Object v1, Object v2) {
					// A ChatItem contributes its sortKey and a LongValue its value; null or any
					// other type counts as 0. This lets a LongValue be compared directly against
					// items: sortKey 5 against a LongValue of 9 gives -1.
					long t1 = 0;
					long t2 = 0;
					if (null != v1) {
						if (v1 instanceof ChatItem)
							t1 = ((ChatItem) v1).sortKey;
						else if (v1 instanceof LongValue)
							t1 = ((LongValue) v1).getValue();
					}
					if (null != v2) {
						if (v2 instanceof ChatItem)
							t2 = ((ChatItem) v2).sortKey;
						else if (v2 instanceof LongValue)
							t2 = ((LongValue) v2).getValue();
					}
					// The values are compared with < and == rather than subtracted, so keys of
					// opposite sign cannot overflow and return the wrong sign.
					if (t1 < t2)
						return -1;
					return t1 == t2 ? 0 : 1;
				}
			};
			sortComparator = ret;
		}
		return ret;
	}

	private static ObjectComparator sortComparator;
}
