package com.seldezo.client.core;

import app.device.StringHelpers;
import app.expiry.Callback;
import app.expiry.Link;
import app.session.StringUtils;
import app.text.TextBuilders;

import com.seldezo.client.core.packet.UpdateRequest;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

/**
 * Handles the update-check reply. It posts an UpdateRequest when an update applies, and message 29
 * in every other case.
 */
class UpdateCheckListener implements Callback {

	final ClientCore client;
	final String currentPackage;
	
	UpdateCheckListener(ClientCore client, String currentPackage) {
		this.client = client;
		this.currentPackage = currentPackage;
	}

	@Override
	public void onSuccess(Link request, byte[][] responses) {
		boolean available = false;
		if ((responses != null) && (responses.length > 0)) {
			try {
				String s = StringHelpers.joinBytesToString(responses);
				JSONObject json = new JSONObject(s);
				String availableVersion = json.getString("version");
				String currentVersion = AppInfo.getVersionName();
				String availablePackage = json.optString("package", "");
				AppGlobals.getCoreSettings().logInfo("Available: " + availableVersion + ", current: " + currentVersion +
						", new package: " + (ImageUtils.isEmpty(availablePackage) ? "none" : availablePackage) +
						", current package: " + currentPackage);
				// Counts as available only when compareVersions returns exactly -1.
				available = StringUtils.compareVersions(availableVersion, currentVersion) == -1;
				// When the server names a package, it must equal the current one. A null current
				// package is compared as "".
				if (available && !"".equals(availablePackage)) {
					available = (currentPackage != null ? currentPackage : "").equals(availablePackage);
				}
                if (available) {
                	// A missing "note" or "url" throws, which is logged and falls through to
                	// message 29.
                	String note = json.getString("note");
					String url = json.getString("url");
					client.postEvent(new UpdateRequest(availableVersion, note, url));
					return;
				}
			}
			catch (Throwable ex) {
				AppGlobals.getCoreSettings().logError("Failed to parse update response", ex);
			}
		}
		else {
			AppGlobals.getCoreSettings().logWarning("Failed to receive update response (no data)");
		}
		TextBuilders.postIntMessage(29, client);
	}

	@Override
	public void onError(Link request, int error, String description) {
		AppGlobals.getCoreSettings().logWarning("Failed to receive update response (" + error + "; " + description + ")");
		TextBuilders.postIntMessage(29, client);
	}

}
