/*
 * Shows toasts for incoming messages. Each notify method picks a template key based on the message
 * kind and on whether the contact is a channel with settings. showToast then fills %text%,
 * combines the sender and source labels through ContactNames.getUserLine, and posts the toast to
 * the UI runner. A single toast field is shared, so each new toast cancels the one still showing.
 */
package com.seldezo.ui;

import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.roster.AdhocChannelName;
import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.ContactDisplayName;
import app.session.StringUtils;
import contact.ChannelUser;
import contact.Contact;

public class NotificationToaster {
	/**
	 * Last toast shown. It is read and written only inside the UI-runner task, which cancels it
	 * before replacing it.
	 */
	private Toast toast;

	/**
	 * Returns null when there is no client. An ad-hoc conversation is labelled by its
	 * AdhocChannelName id, and any other contact by its display name.
	 */
	private String getSourceLabel(Contact contact)
	{
		ClientCore client = AppGlobals.getClient();
		if (client != null)
		{
			if (contact instanceof AdhocConversation)
				return new AdhocChannelName((AdhocConversation)contact, client.getOwnUsername(), client.getContacts(), AppGlobals.getNetworkFactory()).getId();
			return contact.getDisplayName();
		}
		return null;
	}

	/**
	 * Returns null when there is no client or the username is empty, so callers may pass null
	 * labels on.
	 */
	private String getUserLabel(String usernaem)
	{
		ClientCore client = AppGlobals.getClient();
		if ((client != null) && !ImageUtils.isEmpty(usernaem))
		{
			return new ContactDisplayName(client.getContacts(), usernaem, client.getOwnUsername(), AppGlobals.getNetworkFactory(), null).getId();
		}
		return null;
	}

	private void showToast(String systemTextId, String text, String user, String contact)
	{
		String template = AppGlobals.getNetworkFactory().getString(systemTextId);
		// A null text removes the %text% placeholder instead of leaving it in the message.
		if (text == null)
			template = StringUtils.replaceAll(template, "%text%", "");
		else
			template = StringUtils.replaceAll(template, "%text%", text);
		final SpannableStringBuilder t = ContactNames.getUserLine(template, user, contact);
		// The message is built on the calling thread, while creating and showing the toast is
		// posted to the UI runner with zero delay.
		AppGlobals.getUiRunner().submitDelayed(() -> {
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(AppGlobals.getAppContext(), t, Toast.LENGTH_LONG);
			toast.show();
		}, 0);
	}

	/**
	 * Displays a toast indicating that a text message was received.
	 */
	public void notifyText(Contact contact, ChannelUser sender, String text)
	{
		if (contact == null)
			return;
		if (ImageUtils.isEmpty(text))
			return;

		// For a channel, the sender gives the user label (null when there is no sender) and the
		// channel gives the source. A direct contact gives only the user label and no source.
		if (contact instanceof ChannelWithSettings)
			showToast("notification_received_channel_text", text, (sender != null) ? getUserLabel(sender.getName()) : null, getSourceLabel((ChannelWithSettings)contact));
		else
			showToast("notification_received_text", text, getUserLabel(contact.getName()), null);
	}

	/**
	 * Displays a toast indicating that an audio message was received.
	 */
	public void notifyAudio(Contact contact, ChannelUser sender)
	{
		if (contact == null)
			return;

		if (contact instanceof ChannelWithSettings)
			showToast("notification_received_channel_audio", null, (sender != null) ? getUserLabel(sender.getName()) : null, getSourceLabel((ChannelWithSettings)contact));
		else
			showToast("notification_received_audio", null, getUserLabel(contact.getName()), null);
	}

	/**
	 * Displays a toast indicating that a location message was received.
	 */
	public void notifyLocation(Contact contact, ChannelUser sender, String location)
	{
		if (contact == null)
			return;

		// An empty location is replaced with the default location text, so location toasts always
		// carry some text.
		if (ImageUtils.isEmpty(location))
			location = AppGlobals.getNetworkFactory().getString("send_location_default");

		if (contact instanceof ChannelWithSettings)
			showToast("notification_received_channel_location", location, (sender != null) ? getUserLabel(sender.getName()) : null, getSourceLabel((ChannelWithSettings)contact));
		else
			showToast("notification_received_location", location, getUserLabel(contact.getName()), null);
	}

	/**
	 * Displays a toast indicating that an image message was received.
	 */
	public void notifyImage(Contact contact, ChannelUser sender)
	{
		if (contact == null)
			return;

		if (contact instanceof ChannelWithSettings)
			showToast("notification_received_channel_image", null, (sender != null) ? getUserLabel(sender.getName()) : null, getSourceLabel((ChannelWithSettings)contact));
		else
			showToast("notification_received_image", null, getUserLabel(contact.getName()), null);
	}

	/**
	 * Displays a toast indicating that an alert message was received.
	 */
	public void notifyAlert(Contact contact, ChannelUser sender, String text)
	{
		if (contact == null)
			return;

		// Empty alert text on an active contact shows nothing. On an inactive contact the default
		// alert text is used, so "" with isActive() false still produces a toast.
		if (ImageUtils.isEmpty(text))
		{
			if (contact.isActive())
				return;
			text = AppGlobals.getNetworkFactory().getString("default_call_alert_text");
		}

		if (contact instanceof ChannelWithSettings)
			showToast("notification_received_channel_alert", text, (sender != null) ? getUserLabel(sender.getName()) : null, getSourceLabel((ChannelWithSettings)contact));
		else
			showToast("notification_received_alert", text, getUserLabel(contact.getName()), null);
	}

	/**
	 * Displays a toast indicating that the user received a message on an ad-hoc channel.
	 */
	public void notifyAdhocReceived(Contact contact, String message)
	{
		if (contact == null)
			return;
		// The message argument is passed to getUserLabel as a username, and the template's %text%
		// is cleared.
		showToast("notification_received_adhoc", null, getUserLabel(message), getSourceLabel(contact));
	}
}
