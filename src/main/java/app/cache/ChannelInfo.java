/*
 * Holds a channel's settings on top of the shared contact fields, converting between the server's
 * JSON string codes and integer fields. loadJson decodes the codes, and fromJsonObject calls it
 * and then parses the same keys again. toJson writes a sparse form with only non-default settings,
 * while toJsonState writes every field. copyTo, clearFields and equals each cover all channel
 * fields, so a new field must be added to each of them as well as to the parsers and writers.
 * Interrupt times are kept in milliseconds but exchanged in JSON as whole seconds.
 */
package app.cache;

import app.contacts.avatar.ContactRecord;
import app.session.JsonUtils;

import com.seldezo.platform.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInfo extends ContactBase {
	/**
	 * Type code: 0 open, 1 broadcast, 2 protected, 3 protected+, as mapped by loadJson and
	 * ChannelCodes.typeToString.
	 */
	private int type = 0;
	/**
	 * Image code: 1 open, 2 premod, 3 admin; loadJson stores 0 when img is missing or unknown.
	 */
	private int imageMode = 1;
	/**
	 * Text message code: 1 open, 2 admin, 0 for anything else.
	 */
	private int textPermission = 0;
	private boolean allowLocations;
	/**
	 * Stored as the inverse of the JSON flag no_rep.
	 */
	private boolean repEnabled = true;
	private boolean hasPassword;
	private boolean cloudHistory;
	private boolean requireVerifiedEmail;
	/**
	 * Phone verification code: 0 never, 1 speak, 2 always.
	 */
	private int requireVerifiedPhone;
	private boolean allowTalkingToAdmins;
	private boolean allowAnonymousListeners;
	/**
	 * Milliseconds; JSON carries seconds, default 20.
	 */
	private int adminInterruptTime = 20 * 1000;
	/**
	 * Milliseconds; JSON carries seconds, default 60.
	 */
	private int userInterruptTime = 60 * 1000;
	private String[] categories;
	private String path;

	/**
	 * Returns null for a null object or when the base loadJson rejects it. loadJson already fills
	 * every channel field, so the parsing below sets the same values a second time.
	 */
	public static ChannelInfo fromJsonObject(JSONObject obj) {
		ChannelInfo result = new ChannelInfo();
		if (obj != null) {
			boolean ok = result.loadJson(obj);
			if (ok) {
				ok = false;
				String value = obj.optString("type");
				int type;
				if( "protected+".equals(value) ) {
					type = 3;
				}
				else if ("broadcast".equals(value) ) {
					type = 1;
				}
				else if ("protected".equals(value) ) {
					type = 2;
				}
				else {
					type = 0;
				}
				result.type = type;

				value = obj.optString("img");
				int imageMode;
				if ("premod".equals(value) ) {
					imageMode = 2;
				}
				else if ("open".equals(value) ) {
					imageMode = 1;
				}
				else if ("admin".equals(value) ) {
					imageMode = 3;
				}
				else {
					imageMode = 0;
				}
				result.imageMode = imageMode;

				value = obj.optString("allow_text_messages");
				int textMessPermission;
				if (value == null) {
					textMessPermission = 0;
				}
				else if (value.equals("admin")) {
					textMessPermission = 2;
				}
				else if (value.equals("open")) {
					textMessPermission = 1;
				}
				else {
					textMessPermission = 0;
				}
				result.textPermission = textMessPermission;
				result.allowLocations = obj.optBoolean("allow_locations", false);
				result.repEnabled = !obj.optBoolean("no_rep", false);
				result.hasPassword = obj.optBoolean("has_password", false);
				result.cloudHistory = obj.optBoolean("cloud_history", false);
				result.requireVerifiedEmail = obj.optBoolean("require_verified_email", false);
				value = obj.optString("require_verified_phone");
				int verifiedPhone;
				if (value == null) {
					verifiedPhone = 0;
				}
				else if (value.equals("speak")) {
					verifiedPhone = 1;
				}
				else if (value.equals("always")) {
					verifiedPhone = 2;
				}
				else {
					verifiedPhone = 0;
				}
				result.requireVerifiedPhone = verifiedPhone;
				result.allowTalkingToAdmins = obj.optBoolean("allow_talking_to_admins", false);
				result.allowAnonymousListeners = obj.optBoolean("allow_anonymous_listeners", false);
				result.adminInterruptTime = obj.optInt("admin_interrupt_time", 20) * 1000;
				result.userInterruptTime = obj.optInt("user_interrupt_time", 60) * 1000;
				Object categories = obj.opt("categories");
				result.categories = JsonUtils.toStringArray(categories, 7);
				result.path = obj.optString("path");
				ok = true;
			}
			if (ok) {
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Any parse error is swallowed and reported as null; null or empty text gives null without
	 * parsing.
	 */
	public static ChannelInfo fromJsonString(String s) {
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
		// Targets of another type are left unchanged, including their base fields.
		if (!(item instanceof ChannelInfo)) {
			return;
		}
		super.copyTo(item);
		ChannelInfo other = (ChannelInfo) item;
		other.type = type;
		other.imageMode = imageMode;
		other.textPermission = textPermission;
		other.allowLocations = allowLocations;
		other.repEnabled = repEnabled;
		other.hasPassword = hasPassword;
		other.cloudHistory = cloudHistory;
		other.requireVerifiedEmail = requireVerifiedEmail;
		other.requireVerifiedPhone = requireVerifiedPhone;
		other.allowTalkingToAdmins = allowTalkingToAdmins;
		other.allowAnonymousListeners = allowAnonymousListeners;
		other.adminInterruptTime = adminInterruptTime;
		other.userInterruptTime = userInterruptTime;
		// The same categories array object is shared with the target, not duplicated.
		other.categories = categories;
		other.path = path;
	}
	
	@Override
	public ContactRecord copy() {
		// copyTo fills the new instance from this one.
		ChannelInfo result = new ChannelInfo();
		copyTo(result);
		return result;
	}

	/**
	 * Channels carry no description: setting one is ignored and getDescription returns null.
	 */
	@Override
	public void setDescription(String value) {
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	protected void clearFields() {
		// Restores the field initialiser values, such as imageMode 1 and interrupt times of 20000
		// and 60000 ms.
		super.clearFields();
		this.type = 0;
		this.imageMode = 1;
		this.textPermission = 0;
		this.allowLocations = false;
		this.repEnabled = true;
		this.hasPassword = false;
		this.cloudHistory = false;
		this.requireVerifiedEmail = false;
		this.requireVerifiedPhone = 0;
		this.allowTalkingToAdmins = false;
		this.allowAnonymousListeners = false;
		this.adminInterruptTime = 20 * 1000;
		this.userInterruptTime = 60 * 1000;
		this.categories = null;
		this.path = null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ChannelInfo)) {
			return false;
		}
		// Base fields must match first. Categories are compared through Utils.stringArraysEqual,
		// and a null path equals an empty one.
		if (super.equals(obj)) {
			ChannelInfo other = (ChannelInfo) obj;
			return
				(this.type == other.type) &&
				(this.imageMode == other.imageMode) &&
				(this.textPermission == other.textPermission) &&
				(this.allowLocations == other.allowLocations) &&
				(this.repEnabled == other.repEnabled) &&
				(this.hasPassword == other.hasPassword) &&
				(this.cloudHistory == other.cloudHistory) &&
				(this.requireVerifiedEmail == other.requireVerifiedEmail) &&
				(this.requireVerifiedPhone == other.requireVerifiedPhone) &&
				(this.allowTalkingToAdmins == other.allowTalkingToAdmins) &&
				(this.allowAnonymousListeners == other.allowAnonymousListeners) &&
				(this.adminInterruptTime == other.adminInterruptTime) &&
				(this.userInterruptTime == other.userInterruptTime) &&
				(Utils.stringArraysEqual(this.categories, other.categories)) &&
				((this.path == null ? "" : this.path).equals(other.path == null ? "" : other.path));
		}
		return false;
	}
	
	@Override
	public boolean isDeleted() {
		return true;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getImageMode() {
		return this.imageMode;
	}

	public void setImageMode(int imageMode) {
		this.imageMode = imageMode;
	}

	public int getTextPermission() {
		return this.textPermission;
	}

	public void setTextPermission(int value) {
		this.textPermission = value;
	}

	public boolean isAllowLocations() {
		return this.allowLocations;
	}

	public void setAllowLocations(boolean allowLocations) {
		this.allowLocations = allowLocations;
	}

	public boolean isRepEnabled() {
		return this.repEnabled;
	}

	public void setRepEnabled(boolean value) {
		this.repEnabled = value;
	}

	public boolean hasPassword() {
		return this.hasPassword;
	}

	public void setHasPassword(boolean hasPassword) {
		this.hasPassword = hasPassword;
	}

	public boolean isCloudHistory() {
		return this.cloudHistory;
	}

	public boolean isRequireVerifiedEmail() {
		return this.requireVerifiedEmail;
	}

	public void setRequireVerifiedEmail(boolean value) {
		this.requireVerifiedEmail = value;
	}

	public int getRequireVerifiedPhone() {
		return this.requireVerifiedPhone;
	}

	public void setRequireVerifiedPhone(int value) {
		this.requireVerifiedPhone = value;
	}

	public boolean isAllowTalkingToAdmins() {
		return this.allowTalkingToAdmins;
	}

	public void setAllowTalkingToAdmins(boolean allowTalkingToAdmins) {
		this.allowTalkingToAdmins = allowTalkingToAdmins;
	}

	public boolean isAllowAnonymousListeners() {
		return this.allowAnonymousListeners;
	}

	public void setAllowAnonymousListeners(boolean allowAnonymousListeners) {
		this.allowAnonymousListeners = allowAnonymousListeners;
	}

	/**
	 * Milliseconds, not seconds.
	 */
	public int getAdminInterruptTime() {
		return this.adminInterruptTime;
	}

	/**
	 * Takes milliseconds. toJson divides by 1000, so 2500 is written as 2 and the fraction is
	 * lost.
	 */
	public void setAdminInterruptTime(int adminInterruptTime) {
		this.adminInterruptTime = adminInterruptTime;
	}

	public int getUserInterruptTime() {
		return this.userInterruptTime;
	}

	public void setUserInterruptTime(int value) {
		this.userInterruptTime = value;
	}

	/**
	 * Returns the stored array itself, so changes through it also affect any copy that shares it.
	 */
	public String[] getCategories() {
		return this.categories;
	}

	public void setCategories(String[] categories) {
		this.categories = categories;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public JSONObject toJson() {
		// A null base object is returned as is.
		JSONObject result = super.toJson();
		if (result != null) {
			try {
				// The channel name is written whenever it is non-empty; the settings below are
				// written only once timestamp is above 1.
				JsonUtils.putIfNotEmpty(result, "channel", this.name);
				if (this.timestamp > 1) {
					JsonUtils.putIfNotEmpty(result, "type", ChannelCodes.typeToString(this.type));
					JsonUtils.putIfNotEmpty(result, "img", ChannelCodes.imageToString(this.imageMode));
					String textPermission;
					switch (this.textPermission) {
						case 1:
							textPermission = "open";
							break;
						case 2:
							textPermission = "admin";
							break;
						default:
							// Code 0 becomes an empty string, which is passed to putIfNotEmpty.
							textPermission = "";
							break;
					}
					JsonUtils.putIfNotEmpty(result, "allow_text_messages", textPermission);
					// Booleans are written only when they differ from loadJson's defaults, so
					// loadJson rebuilds the same values from the sparse form.
					if (this.allowLocations) {
						result.put("allow_locations", this.allowLocations);
					}
					// Written only when reputation is disabled, as no_rep true.
					if (!this.repEnabled) {
						result.put("no_rep", !this.repEnabled);
					}
					if (this.hasPassword) {
						result.put("has_password", this.hasPassword);
					}
					if (this.cloudHistory) {
						result.put("cloud_history", this.cloudHistory);
					}
					if (this.requireVerifiedEmail) {
						result.put("require_verified_email", this.requireVerifiedEmail);
					}
					String requireVerifiedPhone;
					switch (this.requireVerifiedPhone) {
						case 1:
							requireVerifiedPhone = "speak";
							break;
						case 2:
							requireVerifiedPhone = "always";
							break;
						default:
							// Code 0 is written as never. loadJson maps never back to 0 because it
							// matches neither speak nor always.
							requireVerifiedPhone = "never";
							break;
					}
					JsonUtils.putIfNotEmpty(result, "require_verified_phone", requireVerifiedPhone);
					if (this.allowTalkingToAdmins) {
						result.put("allow_talking_to_admins", this.allowTalkingToAdmins);
					}
					if (this.allowAnonymousListeners) {
						result.put("allow_anonymous_listeners", this.allowAnonymousListeners);
					}
					// Written only when not the default, as whole seconds. 30000 ms gives 30,
					// which is written; 20000 ms gives 20, which is left out.
					int admInterr = this.adminInterruptTime / 1000;
					if (admInterr != 20) {
						result.put("admin_interrupt_time", admInterr);
					}
					int userInterr = this.userInterruptTime / 1000;
					if (userInterr != 60) {
						result.put("user_interrupt_time", userInterr);
					}
					JsonUtils.putNonEmptyArray(result, "categories", this.categories);
					JsonUtils.putIfNotEmpty(result, "path", this.path);
				}
			}
			catch (JSONException ex) {
				// A JSONException from any put discards the whole object.
				result = null;
			}
		}
		return result;
	}

	@Override
	public JSONObject toJsonState() {
		// Unlike toJson, every field is written regardless of timestamp or default value.
		JSONObject result = super.toJsonState();
		if (result != null) {
			try {
				result.put("channel", this.name);
				result.put("type", ChannelCodes.typeToString(this.type));
				result.put("img", ChannelCodes.imageToString(this.imageMode));
				String permission;
				switch (this.textPermission) {
				default:
					permission = "";
					break;
				case 1:
					permission = "open";
					break;
				case 2:
					permission = "admin";
					break;
				}
				result.put("allow_text_messages", permission);
				result.put("allow_locations", this.allowLocations);
				result.put("no_rep", !this.repEnabled);
				result.put("has_password", this.hasPassword);
				result.put("cloud_history", this.cloudHistory);
				result.put("require_verified_email", this.requireVerifiedEmail);
				switch (this.requireVerifiedPhone) {
				default:
					permission = "never";
					break;
				case 1:
					permission = "speak";
					break;
				case 2:
					permission = "always";
					break;
				}
				result.put("require_verified_phone", permission);
				result.put("allow_talking_to_admins", this.allowTalkingToAdmins);
				result.put("allow_anonymous_listeners", this.allowAnonymousListeners);
				result.put("admin_interrupt_time", this.adminInterruptTime / 1000);
				result.put("user_interrupt_time", this.userInterruptTime / 1000);
				JsonUtils.putArray(result, "categories", this.categories);
				// org.json removes the key when put is given null, so a null path leaves no path
				// entry.
				result.put("path", this.path);
			}
			catch (JSONException ex) {
				result = null;
			}
		}
		return result;
	}

	@Override
	public boolean loadJson(JSONObject json) {
		// Returns false only when the base fields fail to load. Otherwise every channel field is
		// overwritten, and absent keys fall back to defaults.
		if (!super.loadJson(json)) {
			return false;
		}
		String value = json.optString("type");
		int type;
		// Matching is exact and case-sensitive. An unknown or missing type becomes 0, which
		// typeToString writes back as open.
		if ("protected+".equals(value)) {
			type = 3;
		}
		else if ("broadcast".equals(value)) {
			type = 1;
		}
		else if ("protected".equals(value)) {
			type = 2;
		}
		else {
			type = 0;
		}
		this.type = type;
		value = json.optString("img");
		int img;
		// A missing or unknown img gives 0, which imageToString writes as an empty string.
		if ("premod".equals(value)) {
			img = 2;
		}
		else if ("open".equals(value)) {
			img = 1;
		}
		else if("admin".equals(value)) {
			img = 3;
		}
		else {
			img = 0;
		}
		this.imageMode = img;
		value = json.optString("allow_text_messages");
		int permission;
		// Anything besides exactly admin or open gives 0.
		if (value == null) {
			permission = 0;
		}
		else if (value.equals("admin")) {
			permission = 2;
		}
		else if (value.equals("open")) {
			permission = 1;
		}
		else {
			permission = 0;
		}
		this.textPermission = permission;
		this.allowLocations = json.optBoolean("allow_locations", false);
		// no_rep true disables reputation.
		this.repEnabled = !json.optBoolean("no_rep", false);
		this.hasPassword = json.optBoolean("has_password", false);
		this.cloudHistory = json.optBoolean("cloud_history", false);
		this.requireVerifiedEmail = json.optBoolean("require_verified_email", false);
		value = json.optString("require_verified_phone");
		int verifiedPhone;
		if (value == null) {
			verifiedPhone = 0;
		}
		else if (value.equals("speak")) {
			verifiedPhone = 1;
		}
		else if (value.equals("always")) {
			verifiedPhone = 2;
		}
		else {
			verifiedPhone = 0;
		}
		this.requireVerifiedPhone = verifiedPhone;
		this.allowTalkingToAdmins = json.optBoolean("allow_talking_to_admins", false);
		this.allowAnonymousListeners = json.optBoolean("allow_anonymous_listeners", false);
		// Seconds are scaled to milliseconds, so 30 becomes 30000; absent keys give 20000 and
		// 60000.
		this.adminInterruptTime = json.optInt("admin_interrupt_time", 20) * 1000;
		this.userInterruptTime = json.optInt("user_interrupt_time", 60) * 1000;
		this.categories = JsonUtils.toStringArray(json.opt("categories"), 7);
		this.path = json.optString("path");
		return true;
	}

	/**
	 * Inverse of loadJson's decoding for type and image codes.
	 */
	public static class ChannelCodes {
		public static String typeToString(int type) {
			switch (type) {
				case 2:
					return "protected";
				case 3:
					return "protected+";
				case 1:
					return "broadcast";
			}
			// Any code other than 1, 2 or 3, including 0, is written as open.
			return "open";
		}

		static String imageToString(int img) {
			switch (img) {
				case 1:
					return "open";
				case 2:
					return "premod";
				case 3:
					return "admin";
			}
			// 0 and unknown codes give an empty string.
			return "";
		}
	}
}
