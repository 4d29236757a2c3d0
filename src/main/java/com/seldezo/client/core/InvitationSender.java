/*
 * Builds an invitation request as JSON, holding the sender, the recipients, optional channels with
 * password hashes, and the app's platform and version, and posts it over HTTP. The outcome is
 * reported through abstract callbacks. Subclasses get onInvitationsReady with the returned code
 * and the recipient lists, or onInvitationFailed when the message can't be built or the request
 * fails. onSendStarted is an optional hook run just before sending. When knownUsers2 is true, a
 * failed request is still reported as ready.
 */
package com.seldezo.client.core;

import com.seldezo.platform.AppInfo;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.TaskScheduler;

import app.device.StringHelpers;
import app.expiry.Callback;
import app.expiry.HttpRequestClient;
import app.expiry.Link;
import app.roster.ChannelWithSettings;
import app.session.ObjectArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generates invitations to be sent to users, optionally with channels
 */
public abstract class InvitationSender {

    /**
     * usernames must be non-null because it is read before any check; imports and channels may be
     * null. With no recipients at all, the subclass gets onInvitationsReady(null, null, null) and
     * nothing is sent.
     */
    public void sendInvitations(final String senderUsername, final ObjectArrayList usernames,
            final ObjectArrayList imports, ObjectArrayList channels, final boolean knownUsers2)
    {
        if ((imports == null || imports.empty()) && usernames.empty()) {
            onInvitationsReady(null, null, null);
            return;
        }

        JSONObject message = new JSONObject();
        try {
            message.put("from", senderUsername);
            JSONArray to = new JSONArray();
            // All recipients go into one "to" array, usernames first and imports after them.
            for (int i = 0; i < usernames.size(); i++)
                to.put(usernames.get(i));
            if (imports != null)
                for (int i = 0; i < imports.size(); i++)
                    to.put(imports.get(i));
            message.put("to", to);
            if (channels != null && !channels.empty()) {
                JSONArray jchannels = new JSONArray();
                for (int i = 0; i < channels.size(); i++) {
                    JSONObject jchannel = new JSONObject();
                    // Each channel entry must be a ChannelWithSettings. A ClassCastException, like
                    // a JSON error, is caught below and ends in onInvitationFailed without
                    // sending.
                    ChannelWithSettings c2 = (ChannelWithSettings) channels.get(i);
                    jchannel.put("name", c2.getName());
                    // Only protected channels carry a passhash.
                    if (((ChannelWithSettings) channels.get(i)).isProtected())
                        jchannel.put("passhash", c2.getPasswordHash());
                    jchannels.put(jchannel);
                }
                message.put("channels", jchannels);
            }
            message.put("app", DeviceInfo.getPlatformName() + " " + AppInfo.getVersionName());
        }
        catch (Exception ex) {
            onInvitationFailed();
            return;
        }
        onSendStarted();
        HttpRequestClient link = new HttpRequestClient();
        final Link fLink = link;
        Callback callback = new Callback() {
            @Override
            public void onSuccess(Link link, byte[][] line) {
                // The listener is detached before the result is handled, so the link no longer
                // refers to this callback.
                fLink.setListener(null);
                TaskScheduler.getInstance().setUserName("send invitations");
                String code = null;
                try {
                    String jsonText = StringHelpers.joinBytesToString(line);
                    JSONObject resp = new JSONObject(jsonText);
                    // optString gives "" when the reply has no "code"; code is null only when
                    // reading or parsing the body throws.
                    code = resp.optString("code");
                }
                catch (Exception ex) {
                    code = null;
                }
                onInvitationsReady(code, usernames, imports);
            }

            @Override
            public void onError(Link link, int code, String explain) {
                // With knownUsers2 set, the failure becomes a call to onSuccess with null lines.
                // onInvitationsReady still runs, with a null code if reading those lines throws.
                if (knownUsers2) {
                    LogKt.logVerbose("Failed to generate invitation (" + explain + "), sending simple download links");
                    onSuccess(link, null);
                }
                else {
                    LogKt.logVerbose("Failed to generate invitation (" + explain + ")");
                    fLink.setListener(null);
                    TaskScheduler.getInstance().setUserName("send invitations");
                    onInvitationFailed();
                }
            }
        };
        // The status is set before the listener is attached and the request sent; both result
        // paths later call setUserName with the same text.
        TaskScheduler.getInstance().setStatus("send invitations");
        link.setListener(callback);
        link.sendJson("https://invite.example", message, null, true, true, null);
    }

    public abstract void onInvitationFailed();

    public abstract void onInvitationsReady(String code, ObjectArrayList usernames, ObjectArrayList imports);

    protected void onSendStarted() {

    }

}
