/*
 * Image-pick callback that turns a picked bitmap into an image message for one contact.
 * onImagePicked scales the image to maxSize and to a thumbnail, compresses both to JPEG and sends
 * them with sendFileMessage. It sends only while the account that started the pick is still the
 * client's active account. isAvailable asks the activity whether images can be sent to the
 * contact. attachMenu and detachMenu add and remove a settings observer for the menu's lifetime.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.roster.ChannelUser;
import app.roster.Contact;
import app.events.Event;
import app.session.BooleanHolder;
import settings.SettingObserver;

class ProfileImageSender implements ListViews.ImagePickCallback {

	ProfileImageSender(SeldezoActivity activity, ClientCore client, Contact contact,
		ListViews.ImageSource pickType, int maxSize, BaseAccount sender, int quality, String descriptor, ChannelUser sendingUser) {
		this.activity = activity;
		this.client = client;
		this.contact = contact;
		this.type = pickType;
		this.maxSize = maxSize;
		this.account = sender;
		this.quality = quality;
		this.conversationId = descriptor;
		this.user = sendingUser;
	}

	final SeldezoActivity activity;
	final ClientCore client;
	final Contact contact;
	final ListViews.ImageSource type;
	final int maxSize;
	final BaseAccount account;
	final int quality;
	final String conversationId;
	final ChannelUser user;

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public boolean onImagePicked(Bitmap imageData, boolean camera, long timestampUtc) {
		// Every path returns true, including a null image or a failed resize, which only shows a
		// toast.
		if (imageData == null) {
			return true;
		}
		if (!account.isSameAccount(client.getAccount()))
		{
			// Account is no longer the active one
			return true;
		}
		
		// Resize image to the maximum size
		Bitmap bitmap = ImageUtils.scaleBitmap(imageData, maxSize, false);
		if (bitmap == null) {
			activity.showToast(AppGlobals.getNetworkFactory().getString("profile_error_picture_resize"));
			return true;
		}
		// The full-size JPEG is compressed before the scaled copy is recycled. The picked bitmap
		// itself is never recycled here because the thumbnail is scaled from it next.
		byte[] original = ImageUtils.compressToJpegBytes(bitmap, quality);
		if (bitmap != imageData) {
			bitmap.recycle();
		}

		// Resize image to thumbnail, not to lose originally selected image
		bitmap = ImageUtils.scaleBitmap(imageData,
				ImageUtils.scaledMaxSide(imageData.getWidth(), imageData.getHeight(), 160),
				false);
		if (bitmap == null) {
			activity.showToast(AppGlobals.getNetworkFactory().getString("profile_error_picture_resize"));
			return true;
		}
		// The thumbnail is compressed with 20480 as its argument, unlike the caller's quality used
		// for the original.
		byte[] thumbnail = ImageUtils.compressToJpegBytes(bitmap, 20480);
		if (bitmap != imageData) {
			bitmap.recycle();
		}

		// If account has already changed, do not send
		if (account.isSameAccount(client.getAccount())) {
			// Camera picks are tagged camera and all others library; the MIME type is always
			// image/jpeg.
			client.sendFileMessage(contact, thumbnail, original,
					camera ? "camera" : "library", timestampUtc, "image/jpeg", conversationId, user);
		}
		
		return true;
	}

	@Override
	public ListViews.ImageSource getType() {
		return type;
	}

	@Override
	public void onImagePicked(int val) {
	}

	@Override
	public boolean isAvailable() {
		BooleanHolder enabled = new BooleanHolder();
		boolean canSend = SeldezoActivity.canSendImage(
				client.getContacts().find(contact),
			enabled, null, true);
		// Both the returned flag and the enabled holder filled by canSendImage must be true.
		return canSend && enabled.isEnabled();
	}

	@Override
	public boolean isCameraOnly() {
		return ImagePickUtils.isAvailable(this);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isProfileOnly() {
		return false;
	}

	@Override
	public void onFailed() {
	}

	@Override
	public int getExtraItemCount() {
		return 0;
	}

	@Override
	public Drawable getExtraItemIcon(int index) {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return AppGlobals.getNetworkFactory().getString("menu_send_image");
	}

	@Override
	public int getMaxImageSize() {
		// The size offered to the picker is one and a half times maxSize with integer division,
		// e.g. 1024 becomes 1536.
		return maxSize * 3 / 2;
	}

	@Override
	public boolean acceptsMessage(Event message) {
		// Types 0, 1, 21 to 24, 41, 42 and 54 are always accepted. Type 7 is accepted only when
		// its filter contains this contact, and any other type is rejected.
		switch (message.getType2()) {
			case 0:
			case 1:
				return true;
			case 7:
				return ((StatusFilter)message).contains(contact);
			case 21:
			case 22:
			case 23:
			case 24:
			case 41:
			case 42:
			case 54:
				return true;
		}
		return false;
	}

	@Override
	public void showError(CharSequence text) {
		activity.showToast(text);
	}


	@Override
	public CharSequence getExtraItemTitle(int index) {
		return null;
	}

	@Override
	public void attachMenu(MenuDialog editor) {
		// A new observer of every setting change is added on every attach; detach removes it and
		// clears the field, so a second detach does nothing.
		pendingTask = new ListenerDispatchTask(this, editor);
		AppGlobals.getConfig().getObservers().add(pendingTask);
	}

	@Override
	public void detachMenu(MenuDialog editor) {
		if (pendingTask != null) {
			AppGlobals.getConfig().getObservers().remove(pendingTask);
			pendingTask = null;
		}
		
	}

	private SettingObserver pendingTask;
}
