/*
 * Extends the status contact with an optional network profile, a class name and a user count. It
 * reads its own fields from JSON before its parent's and writes them after, and uses them in
 * equality, display name and copies. Each constructor sets these three fields only when a network
 * is given, so a contact without one keeps a null profile, a null class name and a zero count.
 */
package app.roster;

import app.device.ObjectComparator;
import app.session.StringUtils;
import app.text.TextBuilders;

import com.seldezo.platform.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountContact extends StatusContact {
	protected AccountContact() {
	}

	@Override
	protected String getFormatTag() {
		return "cuwfnaraclas";
	}

	@Override
	public NetworkProfile getLocation() {
		return this.networkInfo;
	}

	protected NetworkProfile networkInfo;

	@Override
	public String getDescription() {
		return this.className;
	}

	protected String className;

	protected int userCount;

	@Override
	public String nameWithTab() {
		String status = getName();
		// With a profile set, a newline and the user count follow the name before the trailing
		// tab; without one, only the tab is added.
		String details = (this.networkInfo != null) ? TextBuilders.concatTwo(status, "\n").append(this.userCount).toString() : status;
		return TextBuilders.concatPair(details, "\t");
	}

	@Override
	public int getStatus() {
		return this.userCount;
	}

	@Override
	protected void fromJson(JSONObject obj) {
		// Own fields are read first, then super.fromJson fills the name, full name and flags;
		// "clsn" defaults to null and "u" to 0 when missing.
		this.networkInfo = NetworkProfile.fromJson4(obj.optJSONObject("cl"));
		this.className = obj.optString("clsn", null);
		this.userCount = obj.optInt("u");
		super.fromJson(obj);
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		try {
			// The "cl" key is omitted when there is no profile, and put with a null class name
			// leaves "clsn" out of the object.
			if (this.networkInfo != null)
				result.put("cl", this.networkInfo.toJson());
			result.put("clsn", this.className);
			result.put("u", this.userCount);
		}
		catch (JSONException e) {
		}
		return result;
	}
	
	@Override
	public AccountContact copy() {
		AccountContact result = new AccountContact(getName(), this.fullName, this.flags, this.userCount, this.networkInfo, this.className);
		result.userCount = this.userCount;
		return result;
	}

	public void reset() {
		setName(null);
		this.networkInfo = null;
		this.userCount = 0;
	}

	@Override
	public boolean equals(Object other) {
		if (!super.equals(other))
			return false;
		if (!(other instanceof AccountContact))
			return false;
		if (!NetworkProfile.isSameNetwork(this.networkInfo, ((AccountContact)other).networkInfo))
			return false;
		if (this.userCount != ((AccountContact)other).userCount)
			return false;
		ObjectComparator c = StringUtils.getNaturalOrder();
		// A null class name compares as an empty string, so null and "" count as equal.
		return (c.compare(this.className == null ? "" : this.className, ((AccountContact)other).className == null ? "" : ((AccountContact)other).className) == 0);
	}

	@Override
	public String getDisplayName() {
		// These fallbacks apply only to contacts with a profile: full name, then class name, then
		// the profile's display name, each skipped when empty; in every other case the parent's
		// display name is used.
		if (this.networkInfo != null) {
			if (!ImageUtils.isEmpty(this.fullName))
				return this.fullName;
			if (!ImageUtils.isEmpty(this.className))
				return this.className;
			String networkDisplayName = this.networkInfo.getDisplayName();
			if (!ImageUtils.isEmpty(networkDisplayName))
				return networkDisplayName;
		}
		return super.getDisplayName();
	}

	protected AccountContact(String name, String fullName, int flags, int userCount, String networkId,
			String networkName, String networkLogo, String className) {
		super(name, fullName, flags);
		if (!ImageUtils.isEmpty(networkId)) {
			this.userCount = userCount;
			this.networkInfo = NetworkProfile.create(networkId, networkName, networkLogo);
			this.className = className;
		}
	}

	protected AccountContact(String name, String fullName, int flags, int userCount, NetworkProfile networkInfo,
			String className) {
		super(name, fullName, flags);
		if (networkInfo != null) {
			this.userCount = userCount;
			// The stored profile is the result of networkInfo.copy(), not the argument object
			// itself.
			this.networkInfo = networkInfo.copy();
			this.className = className;
		}
	}
}
