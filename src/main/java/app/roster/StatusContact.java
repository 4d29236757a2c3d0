/*
 * Adds an integer role bit set to the named contact, kept in JSON under "r" and compared in
 * equals.
 */
package app.roster;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusContact extends NamedContact {
	protected StatusContact() {
	}

	protected int flags;

	@Override
	protected String getFormatTag() {
		return "cuwfnar";
	}

	@Override
	public int getRoles() {
		return this.flags;
	}

	@Override
	public void setRoles(int value) {
		final int ManagerFlag = 0x02;
		final int AdminFlag = 0x40;
		final int AdhocFlag = 0x80;
		final int UserFlags = 0x83;
		// Bit 0x80 clears 0x02, then any of 0x01, 0x02 or 0x80 still set clears 0x40. For example
		// 0xC2 becomes 0xC0 and then 0x80, and 0x41 becomes 0x01.
		int result = value;
		if ((result & AdhocFlag) != 0)
			result &= ~ManagerFlag;
		if ((result & UserFlags) != 0)
			result &= ~AdminFlag;
		this.flags = result;
	}

	@Override
	protected void fromJson(JSONObject obj) {
		// Read from JSON as is, without the masking setRoles applies.
		this.flags = obj.optInt("r");
		super.fromJson(obj);
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		try {
			result.put("r", this.flags);
		}
		catch (JSONException e) {
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (!super.equals(other))
			return false;
		if (!(other instanceof StatusContact))
			return false;
		return (this.flags == ((StatusContact)other).flags);
	}
	
	@Override
	public ChannelUser copy() {
		StatusContact result = new StatusContact(getName(), this.fullName, this.flags);
		return result;
	}

	protected StatusContact(String name, String fullName, int flags) {
		super(name, fullName);
		final int ManagerFlag = 0x02;
		final int AdminFlag = 0x40;
		final int AdhocFlag = 0x80;
		final int UserFlags = 0x83;
		// Applies the same masking as setRoles, so copies built here are normalised even when the
		// source flags came from JSON unmasked.
		int f = flags;
		if ((f & AdhocFlag) != 0)
			f &= ~ManagerFlag;
		if ((f & UserFlags) != 0)
			f &= ~AdminFlag;
		this.flags = f;
	}
}
