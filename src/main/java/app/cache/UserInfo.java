/*
 * Adds a trimmed display name to the shared contact fields and writes it alongside the base JSON.
 * toJson always adds the user name but adds the display name only when timestamp is above 1.
 * toJsonState writes both.
 */
package app.cache;

import app.contacts.avatar.ContactRecord;
import app.session.JsonUtils;

import com.seldezo.platform.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends ContactBase {
	
	private String displayName;
	
	/**
	 * Returns null for null input or when loadJson rejects the object.
	 */
	public static UserInfo fromJsonObject(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		UserInfo result = new UserInfo();
		if (!result.loadJson(obj)) {
			return null;
		}
		return result;
	}
	
	/**
	 * Parse errors are swallowed; null or empty text gives null.
	 */
	public static UserInfo fromJsonString(String s) {
		if (!Utils.isEmpty(s)) {
			try {
				return fromJsonObject(new JSONObject(s));
			}
			catch (Throwable ex) {
			}
		}
		return null;
	}
	
	@Override
	public void copyTo(ContactRecord item) {
		// Targets of another type are left unchanged.
		if (item instanceof UserInfo) {
			super.copyTo(item);
			((UserInfo) item).displayName = displayName;
		}
	}

	@Override
	public ContactBase copy() {
		// copyTo fills the new instance from this one.
		UserInfo result = new UserInfo();
		copyTo(result);
		return result;
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		if (result != null) {
			try {
				JsonUtils.putIfNotEmpty(result, "user", this.name);
				// The display name is part of the sparse form only once timestamp is above 1.
				if (this.timestamp > 1) {
					JsonUtils.putIfNotEmpty(result, "name", this.displayName);
				}
			}
			catch (JSONException ex) {
				result = null;
			}
		}
		return result;
	}

	@Override
	protected void clearFields() {
		super.clearFields();
		this.displayName = null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserInfo)) {
			return false;
		}
		if (super.equals(obj)) {
			UserInfo other = (UserInfo) obj;
			String a = this.displayName;
			String b = other.displayName;
			// Null and empty display names count as equal.
			if (a == null) {
				a = "";
			}
			if (b == null) {
				b = "";
			}
			return a.equals(b);
		}
		return false;
	}

	@Override
	public void setDescription(String value) {
		this.displayName = value == null ? null : value.trim();
	}

	@Override
	public String getDescription() {
		return this.displayName;
	}

	@Override
	public JSONObject toJsonState() {
		JSONObject result = super.toJsonState();
		if (result != null) {
			try {
				result.put("user", this.name);
				// A null display name removes the key instead of storing null.
				result.put("name", this.displayName);
			}
			catch (JSONException ex) {
				result = null;
			}
		}
		return result;
	}

	@Override
	public boolean loadJson(JSONObject json) {
		if (!super.loadJson(json)) {
			return false;
		}
		// optString returns an empty string for a missing key, so the name is never null after
		// loading.
		this.displayName = json.optString("name").trim();
		return true;
	}
}
