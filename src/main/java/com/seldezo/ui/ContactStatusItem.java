/*
 * Renders a channel row in the contact list: an info text with an optional person icon, a cached
 * description subtitle, and a connect or connecting action button. The info text and the icon flag
 * are computed together lazily by loadStatusText and cached until reset clears them, so
 * getInfoText and getInfoStartIcon can be called in either order. hideButton chooses among a
 * hidden button, a connect button for status 2 or 0, and a spinning RotatingDrawable that is kept
 * across binds for other statuses.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.App;

import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.session.StringUtils;
import app.text2.Strings;

import java.text.NumberFormat;

class ContactStatusItem extends ContactRow {
	private boolean showIcon = false;
	private String statusText = null;
	private String cachedSubtitle = null;
	/**
	 * Spinning icon kept while the row's status is neither 2 nor 0; hideButton stops and drops it
	 * once the status turns 2 or 0.
	 */
	private RotatingDrawable connectingIcon = null;

	public ContactStatusItem() {}

	/**
	 * A null statusText means "not yet computed". Setting it to "" first stops later calls from
	 * recomputing. The cast assumes this row only ever holds a ChannelWithSettings.
	 */
	private void loadStatusText() {
		if (statusText == null) {
			statusText = "";
			showIcon = false;
			if (contact != null) {
				ChannelWithSettings c = (ChannelWithSettings)contact;
				if (viewMode == ContactViewMode.CONTACT_LIST) {
					Strings nf = App.getNetworkFactory();
					// Password and dispatch problems take priority but are skipped when status is
					// 2; status 6 uses the formatted contact state. Otherwise the online count is
					// shown with the person icon, for example 1234 formats as "1,234" in an
					// English locale.
					if (c.isPasswordInvalid() && status != 2) {
						statusText = nf.getString("status_invalid_password");
					}
					else if (c.getDispatchState() != 0 && status != 2) {
						statusText = nf.getString("status_verified_phone_required");
					}
					else if (status == 6) {
						statusText = nf.formatContactState(contact.getType(), status, true, true, true, false, false);
					}
					else {
						showIcon = true;
						statusText = NumberFormat.getInstance().format(c.getOnlineCount());
					}
				}
				else {
					showIcon = true;
					statusText += NumberFormat.getInstance().format(c.getOnlineCount());
				}
			}
		}
	}

	@Override
	public void reset() {
		super.reset();
		// Clearing both caches makes the next bind recompute the text and the subtitle for
		// whatever contact the row now holds.
		statusText = null;
		cachedSubtitle = null;
		showIcon = false;
	}

	@Override
	public CharSequence getInfoText() {
		loadStatusText();
		return statusText;
	}

	@Override
	protected void styleSubtitle(TextView textView) {
		String subtitle = null;
		if (contact != null) {
			subtitle = cachedSubtitle;
			// The description is normalized once per bind; a null result is cached as the empty
			// string so later calls do not retry it.
			if (subtitle == null) {
				subtitle = StringUtils.normalizeText(((ChannelWithSettings)contact).getDescription(), true);
				if (subtitle == null) {
					subtitle = "";
				}
				cachedSubtitle = subtitle;
			}
		}
		textView.setText(subtitle);
	}

	@Override
	protected Drawable getInfoStartIcon(View view) {
		loadStatusText();
		return showIcon ? ContactNames.getDefaultPersonIcon() : null;
	}

	@Override
	protected Drawable getNameIcon() {
		return null;
	}

	@Override
	protected void hideButton(ImageButton button) {
		Contact contact = this.contact;
		// Only type 1 contacts that are not selected get a button. Every hidden case also clears
		// the listener and the tag, so a recycled view keeps no old contact.
		if (contact == null || contact.getType() != 1 || selected) {
			button.setOnClickListener(null);
			button.setTag(null);
			button.setFocusable(false);
			button.setClickable(false);
			button.setVisibility(View.GONE);
			button.setContentDescription("");
			return;
		}
		ClientCore client = SeldezoBaseApplication.getInstance().getClient();
		// Admins, and views other than the contact list, get no button either.
		if (client.isCurrentUserAdmin() || viewMode != ContactViewMode.CONTACT_LIST) {
			button.setOnClickListener(null);
			button.setTag(null);
			button.setFocusable(false);
			button.setClickable(false);
			button.setVisibility(View.GONE);
			button.setContentDescription("");
			return;
		}

		// Any rotating icon is stopped and released when status is 2 or 0. The last branch creates a
		// fresh one when it is needed.
		if (((status == 2) || (status == 0)) && (connectingIcon != null)) {
			connectingIcon.stop();
			connectingIcon = null;
		}

		if ((status == 2) || (status == 0)) {
			button.setOnClickListener(StatusItemConnectClickListener.instance);
			button.setTag(contact);
			button.setFocusable(false);
			button.setClickable(true);

			ClientCore client2 = SeldezoBaseApplication.getInstance().getClient();
			// The connect button is shown but disabled while the client is offline. The green
			// style marks status 2, and the tag holds the contact for the shared click listener.
			button.setEnabled(client2.isOnline());

			IconHelper.setIcon(button, "ic_connect_channel", status != 0 ? IconStyle.GREEN : IconStyle.DEFAULT);

			String action = ContactNames.getConnectDisconnectText(contact, status == 0);
			button.setContentDescription(action);

			button.setVisibility(View.VISIBLE);
		}
		else {
			// Other statuses show the spinning icon with no click action.
			button.setOnClickListener(null);
			button.setTag(null);
			button.setFocusable(false);
			button.setClickable(false);

			// The image is set when a new rotating drawable is made or the button shows another
			// image. An existing one stays on the button.
			if (connectingIcon == null || button.getDrawable() != connectingIcon) {
				if (connectingIcon == null) {
					Drawable d = IconHelper.loadDrawable("ic_connecting_channel");
					if (d != null) {
						d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					}
					connectingIcon = new RotatingDrawable(d, 40, 2000L);
					connectingIcon.start();
				}
				button.setImageDrawable(connectingIcon);
			}
			button.setVisibility(View.VISIBLE);
			button.setContentDescription("");
		}
	}

	@Override
	public int getViewType() {
		return 2;
	}
}
