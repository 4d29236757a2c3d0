/*
 * Link callback for a scanned QR code: a payload naming a channel opens that channel's profile,
 * and anything else shows the unknown-code message on the capture activity.
 */
package com.seldezo.ui;

import com.seldezo.client.core.LogKt;
import com.seldezo.platform.AppGlobals;

import app.device.StringHelpers;
import app.expiry.Callback;
import app.expiry.Link;

import org.json.JSONArray;
import org.json.JSONObject;

class QrScanCallback implements Callback
{
	final QRCodeCaptureActivity activity;
	final Link link;

	QrScanCallback(QRCodeCaptureActivity activity, Link link)
	{
		this.activity = activity;
		this.link = link;
	}

	@Override
	public void onSuccess(Link _link, byte[][] chunks)
	{
		// The listener is detached first so the link sends no further results to this callback.
		link.setListener(null);
		try
		{
			String content = StringHelpers.joinBytesToString(chunks);
			JSONArray channelsListChunk = new JSONArray(content);
			// Expects a JSON array whose first object has a channel field; for example
			// [{"channel":"news"}] opens the profile for news. An empty array, a missing field or
			// any parse error falls through to the unknown-code message.
			if (channelsListChunk.length() > 0)
			{
				JSONObject obj = channelsListChunk.getJSONObject(0);
				String name = obj.getString("channel");
				LogKt.logVerbose("(SCAN) Channel name " + name);
				QRCodeCaptureActivity.postOpenProfile(activity, name);
				return;
			}
		}
		catch (Exception ignored)
		{
		}
		QRCodeCaptureActivity.postResultText(activity, AppGlobals.getNetworkFactory().getString("qr_capture_unknown_qr_code"));
	}

	@Override
	public void onError(Link _link, int code, String text)
	{
		// Errors show the same unknown-code text; the code and text are ignored.
		QRCodeCaptureActivity.postResultText(activity, AppGlobals.getNetworkFactory().getString("qr_capture_unknown_qr_code"));
	}
}
