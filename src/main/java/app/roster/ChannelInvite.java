/*
 * Represents a channel invitation queued as a packet, carrying the channel name, password hash,
 * inviter and timestamp. The invitedIncoming flag chosen at construction picks the JSON key for
 * the inviter, "invitedby" or "userinvited", both when fromJson reads it and when toJson and
 * toJsonShort write it, so reading and writing must use the same flag. Two lazily cached
 * comparators sort invites by channel name or by inviter and then channel, and getKey builds a
 * text key from those same two fields.
 */
package app.roster;

import app.device.Clock;
import app.device.ObjectComparator;
import app.session.JsonUtils;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.text.TextBuilders;

import com.seldezo.client.core.packet.QueuedPacket;
import com.seldezo.platform.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInvite extends QueuedPacket {
	public ChannelInvite(String channelName, String passwordHash, String invitedBy, long ts, boolean priority) {
		super(4, ts);
		this.channelName = channelName;
		this.passwordHash = passwordHash;
		this.invitedBy = invitedBy;
		this.invitedIncoming = priority;
	}

	private static ObjectComparator nameComparator;
	private static ObjectComparator channelComparator;

	public static ObjectArrayList fromJsonArray(JSONArray array) {
		return JsonUtils.toStringList(array, "channelname");
	}

	public static ChannelInvite fromJson(JSONObject obj, boolean priority) {
		if (obj == null)
			return null;
		// optString without a default yields "" for a missing key. So an invite lacking a channel
		// or inviter is rejected below, while a missing password hash is kept as "" and a missing
		// ts becomes 0.
		String channelName = obj.optString("channelname");
		String passwordHash = obj.optString("passwordhash");
		String invitedBy = obj.optString(priority ? "invitedby" : "userinvited");
		long ts = obj.optLong("ts");
		if (ImageUtils.isEmpty(channelName) || ImageUtils.isEmpty(invitedBy))
			return null;
		return new ChannelInvite(channelName, passwordHash, invitedBy, ts, priority);
	}

	private boolean handled;
	
	@Override 
	public boolean isHandled() {
		return this.handled;
	}

	@Override
	public void setHandled(boolean value) {
		this.handled = value;
	}

	private String channelName;
	private String passwordHash;
	private String invitedBy;
	private boolean invitedIncoming;

	public String getChannelName() {
		return this.channelName;
	}

	public String getPasswordHash() {
		return this.passwordHash;
	}

	public String getInvitedBy() {
		return this.invitedBy;
	}
	
	// An invite dated in the future or older than 90 days is expired
	public boolean isExpired() {
		int e = Clock.NONE;
		long now = System.currentTimeMillis();
		// The window is 90 days in milliseconds, 7,776,000,000, and an invite exactly that old
		// already counts as expired.
		return (this.timestamp > now) || ((this.timestamp + 1000L * 60 * 60 * 24 * 90) <= now);
	}
	
	static ObjectComparator getNameComparator() {
		ObjectComparator result = ChannelInvite.nameComparator;
		if (result != null)
			return result;
		result = new ObjectComparator() {
			@Override
			public int compare(Object oLeft, Object oRight) {
				// Accepts an invite or a plain channel name string, so a name can be looked up in
				// a sorted list. A null, a null name or any other type compares as "", and case is
				// ignored.
				String left = "";
				if (oLeft != null) {
					if (oLeft instanceof ChannelInvite) {
						left = ((ChannelInvite)oLeft).getChannelName();
						if (left == null)
							left = "";
					}
					else if (oLeft instanceof String)
						left = (String)oLeft;
				}
				String right = "";
				if (oRight != null) {
					if (oRight instanceof ChannelInvite) {
						right = ((ChannelInvite)oRight).getChannelName();
						if (right == null)
							right = "";
					}
					else if (oRight instanceof String)
						right = (String)oRight;
				}
				return StringUtils.compareIgnoreCase(left, right);
			}
		};
		ChannelInvite.nameComparator = result;
		return result;
	}

	static ObjectComparator getChannelComparator() {
		ObjectComparator result = ChannelInvite.channelComparator;
		if (result != null)
			return result;
		result = new ObjectComparator() {
			@Override
			public int compare(Object oLeft, Object oRight) {
				// Compares by inviter and then by channel, ignoring case. A String supplies only
				// the inviter, with channel "", and a String[] must hold the inviter at 0 and the
				// channel at 1; for example {"u1", "room"} compares equal to an invite from "U1"
				// to "Room".
				String leftName = "";
				String leftChannel = "";
				if (oLeft != null) {
					if (oLeft instanceof ChannelInvite) {
						ChannelInvite invite = (ChannelInvite)oLeft;
						leftName = invite.getInvitedBy();
						if (leftName == null)
							leftName = "";
						leftChannel = invite.getChannelName();
						if (leftChannel == null)
							leftChannel = "";
					}
					else if (oLeft instanceof String) {
						leftName = (String)oLeft;
					}
					else if (oLeft instanceof String[]) {
						String[] sa = (String[])oLeft;
						leftName = sa[0];
						leftChannel = sa[1];
					}
				}
				String rightName = "";
				String rightChannel = "";
				if (oRight != null) {
					if (oRight instanceof ChannelInvite) {
						ChannelInvite invite = (ChannelInvite)oRight;
						rightName = invite.getInvitedBy();
						if (rightName == null)
							rightName = "";
						rightChannel = invite.getChannelName();
						if (rightChannel == null)
							rightChannel = "";
					}
					else if (oRight instanceof String) {
						rightName = (String)oRight;
					}
					else if (oRight instanceof String[]) {
						String[] sa = (String[])oRight;
						rightName = sa[0];
						rightChannel = sa[1];
					}
				}
				int d = StringUtils.compareIgnoreCase(leftName, rightName);
				if (d == 0)
					d = StringUtils.compareIgnoreCase(leftChannel, rightChannel);
				return d;
			}
		};
		ChannelInvite.channelComparator = result;
		return result;
	}

	@Override
	public String getKey() {
		// A channel "room" from "u1" gives "channel\nroom\nu1"; a null field leaves its slot
		// empty.
		StringBuilder sb = TextBuilders.newBuilderWith("channel\n");
		if (this.channelName != null)
			sb.append(this.channelName);
		sb.append("\n");
		if (this.invitedBy != null)
			sb.append(this.invitedBy);
		return sb.toString();
	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("channelname", this.channelName);
			result.put("passwordhash", this.passwordHash);
			result.put(invitedIncoming ? "invitedby" : "userinvited", this.invitedBy);
			// A timestamp of zero or less is left out, and fromJson reads that back as 0.
			if (this.timestamp > 0)
				result.put("ts", this.timestamp);
		}
		catch (JSONException exc) {
		}
		return result;
	}

	public JSONObject toJsonShort() {
		// The short form omits the password hash and the timestamp.
		JSONObject result = new JSONObject();
		try {
			result.put("channelname", this.channelName);
			result.put(invitedIncoming ? "invitedby" : "userinvited", this.invitedBy);
		}
		catch (JSONException exc) {
		}
		return result;
	}
}
