/*
 * Adds an optional full name to a channel user. It is stored under "fn" in JSON, preferred for the
 * display name and returned as the subtitle.
 */
package app.roster;

import app.device.ObjectComparator;
import app.session.StringUtils;

import com.seldezo.platform.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedContact extends ChannelUser {
	protected NamedContact() {
	}

	protected String fullName;

	@Override
	protected String getFormatTag() {
		return "cuwfn";
	}

	@Override
	protected void fromJson(JSONObject obj) {
		// An absent or empty "fn" becomes null.
		this.fullName = ImageUtils.emptyToNull(obj.optString("fn", ""));
		super.fromJson(obj);
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		try {
			result.put("fn", this.fullName);
		}
		catch (JSONException e) {
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (!super.equals(other))
			return false;
		if (!(other instanceof NamedContact))
			return false;
		ObjectComparator c = StringUtils.getNaturalOrder();
		// A null full name compares as "", so null and empty count as equal.
		return (c.compare(this.fullName == null ? "" : this.fullName, ((NamedContact)other).fullName == null ? "" : ((NamedContact)other).fullName) == 0);
	}

	@Override
	public String getDisplayName() {
		// Falls back to the parent's display name, mapping null to "", so this never returns null.
		return (!ImageUtils.isEmpty(this.fullName)) ? this.fullName : (super.getDisplayName() == null ? "" : super.getDisplayName());
	}
	
	@Override
	public ChannelUser copy() {
		return new NamedContact(getName(), this.fullName);
	}

	protected NamedContact(String name, String fullName) {
		super(name);
		this.fullName = fullName;
	}

	@Override
	public String getSubtitle() {
		return this.fullName;
	}
}
