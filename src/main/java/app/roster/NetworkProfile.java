package app.roster;

import app.device.ObjectComparator;
import app.session.StringUtils;

import com.seldezo.platform.ImageUtils;

import contact.ContactSnapshot;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkProfile implements ContactSnapshot {
	private NetworkProfile() {
	}

	private String id;
	private String network;
	private String companyLogo;
	private String companyName;
	private long cachedHash;

	/**
	 * network stays null here and is set only by fromJson.
	 */
	public static NetworkProfile create(String id, String companyName, String companyLogo) {
		NetworkProfile result = new NetworkProfile();
		result.id = id;
		result.companyName = companyName;
		result.companyLogo = companyLogo;
		return result;
	}

	public static NetworkProfile fromJson4(JSONObject obj) {
		if (obj == null)
			return null;
		// Returns null when "id" is missing or empty. The remaining fields come from "params".
		String id = obj.optString("id", null);
		if (ImageUtils.isEmpty(id))
			return null;
		NetworkProfile result = new NetworkProfile();
		result.id = id;
		result.fromJson(obj);
		return result;
	}
	
	public static boolean isSameNetwork(NetworkProfile one, NetworkProfile another) {
		if (one == another)
			return true;
		if ((one == null) || (another == null))
			return false;
		// Id, network and logo are compared ignoring case. The company name is compared
		// case-sensitively.
		if (StringUtils.compareIgnoreCaseNullSafe(one.id, another.id) != 0)
			return false;
		if (StringUtils.compareIgnoreCaseNullSafe(one.network, another.network) != 0)
			return false;
		if (StringUtils.compareIgnoreCaseNullSafe(one.companyLogo, another.companyLogo) != 0)
			return false;
		if (StringUtils.compareNullSafe(one.companyName, another.companyName) != 0)
			return false;
		return true;
	}
	
	private static ObjectComparator idComparator;
	
	public static ObjectComparator getIdComparator() {
		ObjectComparator result = NetworkProfile.idComparator;
		if (result != null)
			return result;
		// Case-insensitive and null-safe by id. Accepts a NetworkProfile or a String id as a key.
		result = new ObjectComparator() {
			@Override
			public int compare(Object oLeft, Object oRight) {
				String left = null;
				if (oLeft != null) {
					if (oLeft instanceof NetworkProfile)
						left = ((NetworkProfile)oLeft).getId();
					else if (oLeft instanceof String)
						left = (String)oLeft;
				}
				String right = null;
				if (oRight != null) {
					if (oRight instanceof NetworkProfile)
						right = ((NetworkProfile)oRight).getId();
					else if (oRight instanceof String)
						right = (String)oRight;
				}
				return StringUtils.compareIgnoreCaseNullSafe(left, right);
			}
		};
		NetworkProfile.idComparator = result;
		return result;
	}

	/**
	 * Carries id, company name and logo. network is not passed to create and stays null.
	 */
	public NetworkProfile copy() {
		return create(this.id, this.companyName, this.companyLogo);
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("id", this.id);
			// "params" is written only if at least one of its three fields is set.
			if ((this.network != null) || (this.companyLogo != null) || (this.companyName != null)) {
				JSONObject params = new JSONObject();
				if (this.network != null)
					params.put("network", this.network);
				if (this.companyLogo != null)
					params.put("company_logo", this.companyLogo);
				if (this.companyName != null)
					params.put("company_name", this.companyName);
				result.put("params", params);
			}
		}
		catch (JSONException e) {
		}
		return result;
	}

	// Lazily computed, cached hash of the company logo
	@Override
	public long getTimestamp() {
		// 0 also means "not computed", so an empty logo, or one whose hash is 0, is recomputed on
		// every call.
		if (this.cachedHash == 0) {
			long result = 0;
			if (!ImageUtils.isEmpty(this.companyLogo)) {
				String s = this.companyLogo;
				result = 0;
				// Polynomial hash over a long, e.g. "ab" -> 97*31 + 98 = 3105.
				for (int i = 0; i < s.length(); ++i)
					result = ((31 * result) + s.charAt(i));
				result = Math.abs(result);
			}
			this.cachedHash = result;
		}
		return this.cachedHash;
	}

	@Override
	public String getSubtitle() {
		return this.network;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getColor() {
		return this.companyName;
	}

	@Override
	public String getPhone() {
		return this.companyLogo;
	}

	@Override
	public void fromJson(JSONObject obj) {
		JSONObject params = obj.optJSONObject("params");
		if (params != null) {
			// Keys missing under "params" become null.
			this.network = params.optString("network", null);
			this.companyLogo = params.optString("company_logo", null);
			this.companyName = params.optString("company_name", null);
		}
		else {
			this.network = null;
			this.companyLogo = null;
			this.companyName = null;
		}
		// The logo may have changed, so the cached hash is dropped and computed again on next use.
		this.cachedHash = 0;
	}

	@Override
	public String getDisplayName() {
		// Falls back to the id when there is no company name.
		return !ImageUtils.isEmpty(this.companyName) ? this.companyName : this.id;
	}
}
