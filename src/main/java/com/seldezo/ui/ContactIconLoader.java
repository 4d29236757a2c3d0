/*
 * Supplies the title and icon for a contact toast. The text is the contact's display name, and the
 * icon comes from the picture cache held by the client. getIcon asks the cache for the contact's
 * picture and keeps the returned handle in pendingImage until the next request or onDismissed
 * releases it, so each kept handle is released once. When the contact has no id or the cache
 * returns nothing, a bundled fallback drawable is used instead.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;

import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.BitmapHolder;

import app.cache.ImageListener;
import app.cache.PictureCache;
import app.cache.RefCountedHandle;
import app.events.Event;
import app.roster.NetworkProfile;

final class ContactIconLoader implements SeldezoActivityBase.ToastCallback {

    ContactIconLoader(NetworkProfile contact, ClientCore client) {
        this.contact = contact;
        this.client = client;
    }

    SeldezoActivityBase.ToastRetryListener retryListener;
    private RefCountedHandle pendingImage;
    final NetworkProfile contact;
    final ClientCore client;

    @Override
    public CharSequence getText() {
        return contact.getDisplayName();
    }

    @Override
    public Drawable getIcon() {
        RefCountedHandle image = null;
        String id = contact.getId();
        if (id != null) {
            Object map = client.getPresenceState();
            // The client's presence state is used as the picture cache here, and the cast throws
            // if it is any other type.
            PictureCache cache = (PictureCache)map;
            String from = client.getAccount().getUsername();
            long fileId = contact.getTimestamp();
            String url = contact.getPhone();
            ImageListener listener = new ImageListener() {
                @Override
                public void onNoImage(Object tag, int quality, String authToken) {
                    // Nothing to do.
                }

                @Override
                public void onImage(Object tag, int quality, String authToken, RefCountedHandle handle) {
                    // The delivered handle is retained before it is posted, so it stays valid
                    // until the posted runnable handles it.
                    handle.retain();
                    SeldezoBaseApplication.getInstance().post(new ClosePendingRunnable(ContactIconLoader.this, handle));
                }
            };
            image = cache.sendMessage(id, from, 1, fileId, url, listener, null, null);
        }
        if (image != null) {
            // The handle from an earlier call is released before the new one is kept; without
            // this, repeated getIcon calls would keep every earlier reference alive.
            RefCountedHandle p = pendingImage;
            if (p != null) {
                p.release();
            }
            pendingImage = image;
            BitmapHolder bitmap = image.getHandle();
            return bitmap != null ? bitmap.get() : null;
        }
        return IconHelper.loadDrawable("ic_crosslink");
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public boolean onEventHandled(Event event) {
        return false;
    }

    @Override
    public void setRetryListener(SeldezoActivityBase.ToastRetryListener listener) {
        retryListener = listener;
    }

    @Override
    public void onDismissed() {
        RefCountedHandle p = pendingImage;
        if (p != null) {
            p.release();
            pendingImage = null;
        }
    }
}
