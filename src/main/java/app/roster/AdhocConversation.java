/*
 * Models an ad hoc conversation as a channel of type 4 that holds who invited the user and when, a
 * member count, a participant list, member ids and a member set. fromJson3 and updateFromJson fill
 * these fields from JSON, and toJson writes them back, converting the invite time between seconds
 * and milliseconds. clone, copyStateTo and syncTo carry the fields to another AdhocConversation.
 * The participant and member id lists are guarded by their own monitors, and their getters return
 * snapshot copies, or null when empty.
 */
package app.roster;

import app.cache.ContactBase;
import app.device.ObjectComparator;
import app.session.LongValue;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.text.TextBuilders;

import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdhocConversation extends ChannelWithSettings {
	public AdhocConversation(String id, String conversationName) {
		super(id, null, false, true, 4);
		setAlias(conversationName);
		this.memberSet = new UserList();
		this.participants = new ArrayList<String>();
		this.memberIds = new ArrayList<String>();
	}

	private final UserList memberSet;
	private final List<String> participants;
	private String invitedBy;
	private long invitedOn;

	private void copyParticipants(AdhocConversation to) {
		synchronized (to.participants) {
			synchronized (participants) {
				to.participants.clear();
				to.participants.addAll(participants);
			}
		}
	}

	private final List<String> memberIds;
	private int usersCount;

	private void copyMemberIds(AdhocConversation to) {
		synchronized (to.memberIds) {
			synchronized (memberIds) {
				to.memberIds.clear();
				to.memberIds.addAll(memberIds);
			}
		}
	}

	/**
	 * Created on the first call to getTimeComparator and reused after that.
	 */
	private static ObjectComparator timeComparator;
	
	public static ObjectComparator getTimeComparator() {
		ObjectComparator result = timeComparator;
		if (result != null)
			return result;
		result = new ObjectComparator() {
			@Override
			public int compare(Object lObj, Object rObj) {
				long l = 0;
				if (lObj instanceof AdhocConversation)
					l = ((AdhocConversation)lObj).invitedOn;
				else if (lObj instanceof LongValue)
					l = ((LongValue)lObj).getValue();
				long r = 0;
				if (rObj instanceof AdhocConversation)
					r = ((AdhocConversation)rObj).invitedOn;
				else if (rObj instanceof LongValue)
					r = ((LongValue)rObj).getValue();
				// Sorts by invite time, newest first: with l = 2000 and r = 1000, r < l gives -1,
				// so the later invite sorts first. An object that is neither an AdhocConversation
				// nor a LongValue counts as 0.
				return ((r < l) ? -1 : ((r == l) ? 0 : 1));
			}
		};
		timeComparator = result;
		return result;
	}

	public static boolean isAdhocId(String id) {
		// A null id is never ad hoc; any other id counts as ad hoc when it starts with "c##".
		return ((id != null) && id.startsWith("c##"));
	}
	
	public static AdhocConversation fromJson3(JSONObject obj) {
		if (obj == null)
			return null;
		String id = obj.optString("id", "");
		if (ImageUtils.isEmpty(id))
			return null;
		AdhocConversation result = new AdhocConversation(id, null);
		result.connected = obj.optBoolean("connected", true);
		result.invitedBy = ImageUtils.emptyToNull(obj.optString("invited_by", ""));
		// The JSON time is in seconds and is stored in milliseconds, so "invited_on": 5 becomes
		// 5000; a missing value gives 0.
		result.invitedOn = obj.optLong("invited_on") * 1000;
		result.updateFromJson(obj);
		return result;
	}

	@Override
	public Contact clone() {
		AdhocConversation result = new AdhocConversation(name, alias);
		copyBaseTo(result);
		copyStateTo(result);
		return result;
	}

	public boolean addMembers(String[] members) {
		if ((members == null) || (members.length == 0))
			return false;
		boolean result = false;
		for (String s : members) {
			// Only ids that channelRepository.findUser does not resolve are added, and the result
			// is true if at least one addUser call reported a change.
			if (channelRepository.findUser(s) == null) 
				result |= this.memberSet.addUser(s);
		}
		return result;
	}

	@Override
	protected void copyBaseTo(Contact to) {
		// Targets of any other type are left untouched.
		if ((to instanceof AdhocConversation))
			super.copyBaseTo(to);
	}

	@Override
	public boolean syncTo(Contact from) {
		if (!(from instanceof AdhocConversation))
			return false;
		boolean result = super.syncTo(from);
		AdhocConversation adhoc = (AdhocConversation)from;
		// These copies go from this conversation into the argument; the returned flag comes from
		// super.syncTo alone.
		adhoc.invitedBy = invitedBy;
		adhoc.invitedOn = invitedOn;
		adhoc.usersCount = usersCount;
		copyParticipants(adhoc);
		copyMemberIds(adhoc);
		return result;
	}

	@Override
	public List<UserAction> getMessageFlags() {
		ArrayList<UserAction> flags = new ArrayList<UserAction>(super.getMessageFlags());
		flags.add(UserAction.QR);
		return flags;
	}

	public String getInvitedBy() {
		return this.invitedBy;
	}

	public long getInvitedOn() {
		return this.invitedOn;
	}

	public UserList getMemberSet() {
		return this.memberSet;
	}

	public List<String> getParticipants() {
		synchronized (this.participants) {
			// Returns null rather than an empty list; otherwise it returns a copy taken under the
			// lock, so callers can iterate it freely.
			if (this.participants.isEmpty())
				return null;
			List<String> result = new ArrayList<String>(this.participants);
			return result;
		}
	}

	public List<String> getMemberIds() {
		synchronized (this.memberIds) {
			if (this.memberIds.isEmpty())
				return null;
			List<String> result = new ArrayList<String>(this.memberIds);
			return result;
		}
	}

	public void setInvitedBy(String value) {
		this.invitedBy = value;
	}

	public void setInvitedOn(long value) {
		this.invitedOn = value;
	}

	public void mergeMembers(ObjectArrayList members) {
		// The member set is replaced only when the status is nonzero. Otherwise the call does
		// nothing.
		if (this.state != 0)
			synchronized (this.memberSet) {
				this.memberSet.setUsers(members);
			}
	}

	public void setMemberIds(ObjectArrayList memberIds) {
		synchronized (this.memberIds) {
			this.memberIds.clear();
			// A null argument just clears the ids. Each item is cast to String, so a non-String
			// item throws ClassCastException and leaves the list partly filled.
			if (memberIds != null)
				for (Object item : memberIds)
					this.memberIds.add((String)item);
		}
	}

	public boolean updateFromJson(JSONObject obj) {
		JSONArray array = obj.optJSONArray("participants");
		String conversationName = obj.optString("conversation_name", "");
		// Integer.MIN_VALUE marks a missing "users_count".
		int i = obj.optInt("users_count", Integer.MIN_VALUE);
		// If the object has no participants, no name and no count, nothing is changed and false is
		// returned.
		if ((array == null) && ImageUtils.isEmpty(conversationName) && (i == Integer.MIN_VALUE))
			return false;
		boolean result = false;
		if ((i != Integer.MIN_VALUE) && (i != this.usersCount)) {
			this.usersCount = i;
			result = true;
		}
		// A missing "conversation_name" reads as "", so a message that carries only participants
		// or a count can still set the alias to the empty string.
		if (StringUtils.compareNullSafe(this.alias, conversationName) != 0) {
			this.setAlias(conversationName);
			result = true;
		}
		synchronized (this.participants) {
			// A missing participants array clears the stored list, and this counts as a change
			// only when the list held entries.
			if (array == null) {
				if (this.participants.size() != 0) {
					result = true;
					this.participants.clear();
				}
			}
			else {
				// The lists count as the same only when their lengths match and each entry equals
				// its counterpart in order. On any difference the list is rebuilt, skipping null
				// or empty entries.
				boolean same = (array.length() == this.participants.size());
				for (i = 0; (i < array.length()) && same; ++i)
					same = (StringUtils.compareNullSafe(array.optString(i, null), this.participants.get(i)) == 0);
				if (!same) {
					result = true;
					this.participants.clear();
					for (i = 0; i < array.length(); ++i)
						if (!ImageUtils.isEmpty(array.optString(i, null)))
							this.participants.add(array.optString(i, null));
				}
			}
		}
		return result;
	}

	@Override
	public long getTimestamp() {
		return this.invitedOn;
	}

	@Override
	public void setSortOrder(int value) {
		super.setSortOrder(value);
		// A sort order of 0 also clears the member ids.
		boolean clearIds = (value == 0);
		if (clearIds)
			synchronized (this.memberIds) {
				this.memberIds.clear();
			}
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("id", name);
			result.put("type", 4);
			result.put("name", name);
			result.put("connected", connected);
			result.put("conversation_name", alias);
			result.put("invited_by", invitedBy);
			// Integer division turns milliseconds back into seconds and drops the remainder: 5999
			// is written as 5.
			result.put("invited_on", (invitedOn / 1000));
			result.put("users_count", usersCount);
			JSONArray arr = new JSONArray();
			synchronized (participants) {
				for (int i = 0; i < participants.size(); ++i)
					arr.put(participants.get(i));
			}
			result.put("participants", arr);
		}
		catch (JSONException exc) { }
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = TextBuilders.newBuilderWith("adhoc ");
		sb.append(name);
		return sb.toString();
	}

	@Override
	protected void copyStateTo(ChannelContact to) {
		if (!(to instanceof AdhocConversation))
			return;
		super.copyStateTo(to);
		AdhocConversation adhoc = (AdhocConversation)to;
		adhoc.invitedBy = invitedBy;
		adhoc.invitedOn = invitedOn;
		adhoc.usersCount = usersCount;
		copyParticipants(adhoc);
		copyMemberIds(adhoc);
	}

	@Override
	public void reset() {
		super.reset();
		this.invitedBy = null;
		this.invitedOn = 0;
		this.memberSet.clear();
		synchronized (this.participants) {
			this.participants.clear();
		}
		synchronized (this.memberIds) {
			this.memberIds.clear();
		}
	}

	@Override
	public void swapListsWith(ChannelContact another) {
		if (!(another instanceof AdhocConversation))
			return;
		super.swapListsWith(another);
		AdhocConversation adhoc = (AdhocConversation)another;
		// After the parent's lists are handled, only this conversation's member set is copied into
		// the other's, under the other set's lock.
		synchronized (adhoc.memberSet) {
			adhoc.memberSet.copyFrom(memberSet);
		}
	}

	/**
	 * The overrides from here through isSecure return fixed values; getType's 4 matches the type
	 * passed to the constructor and written by toJson.
	 */
	@Override
	public boolean allowsImages() {
		return true;
	}

	@Override
	public ContactBase createProfile() {
		return null;
	}

	@Override
	public boolean hasPermissionFour() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Adhoc";
	}

	@Override
	public boolean hasPermissionEight() {
		return true;
	}

	@Override
	public boolean hasPermissionTwo() {
		return false;
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public boolean isPending() {
		return false;
	}

	@Override
	public boolean isVoiceSupported() {
		return true;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean isMeshAllowed(boolean group) {
		return true;
	}
	
	@Override
	public boolean isSecure() {
		return false;
	}

	/**
	 * Renaming and leaving reuse the inherited steps: a leave starts with beginDelete and ends
	 * with finishDelete.
	 */
	public boolean endRename(boolean confirmed) {
		return finishRename(confirmed);
	}

	public boolean beginLeave() {
		return beginDelete();
	}

	public boolean endLeave(boolean confirmed) {
		return finishDelete(confirmed);
	}

	public boolean applyAttributes(JSONObject obj) {
		return updateFromJson(obj);
	}
}
