/*
 * Builds one row of an address-book list: either a section header that carries only a title, or a
 * contact row. The contact constructor works out the title and subtitle once. createView then
 * inflates or reuses a layout and fills it, asking the picture loader for an avatar and falling
 * back to an image made from the title. onPictureLoaded and onPictureFailed defer their results by
 * posting a pooled load request to the application. onContactLoaded redraws the tile only while
 * the given contact is still this row's and the tile still holds its id. An invite button forwards
 * clicks to a weakly held listener.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.addressbook.PictureCallback;
import com.seldezo.platform.addressbook.PictureLoader;

import app.cache.RefCountedHandle;
import app.roster.Contact;
import app.roster.User;
import app.session.BooleanHolder;
import app.session.StringUtils;
import app.text2.Strings;

import java.lang.ref.WeakReference;

public class AddressBookItem extends ContactNames implements ItemListAdapter.ListItem, PictureCallback {
    public interface ContactInviteListener {
        void onInvite(app.ptt.addressbook.Contact contact);
    }

    /**
     * A contact with a first entry name gets a non-persistent User for its profile image, the
     * "icon" info icon and that name as its subtitle. Without such a name, the subtitle is the
     * contact's own subtitle, or its key when the key can be shared as text, and it is dropped
     * when it matches the title.
     */
    AddressBookItem(app.ptt.addressbook.Contact contact, PictureLoader pictureLoader) {
        this.contact = contact;
        this.pictureLoader = pictureLoader;
        String id = this.contact.getFirstEntryName();
        if (!ImageUtils.isEmpty(id)) {
            this.profileImage = new User(id);
            this.profileImage.setPersistent(false);
        }
        String subtitle = this.contact.getSubtitle();
        String key = this.contact.getKey();
        this.title = this.contact.getDisplayName();
        this.selected = this.contact.isFlagged();
        boolean phone = Clickify.canShareText(this.contact.getKey(), "");
        if (ImageUtils.isEmpty(id)) {
            if (phone && !ImageUtils.isEmpty(key)) {
                subtitle = key;
            }
            this.subtitle = subtitle;
            // Example: title "Anna" and subtitle "anna" compare as 0 here, so the subtitle is
            // cleared; iconName is null in this branch, so createView will hide the info box.
            if (StringUtils.compareIgnoreCaseNullSafe(this.title, this.subtitle) == 0)
                this.subtitle = null;
        }
        else {
            this.iconName = "icon";
            this.subtitle = id;
        }
    }

    /**
     * Only header and title are set, so contact, profileImage and listener stay null for a header
     * row.
     */
    AddressBookItem(String header) {
        this.header = true;
        this.title = header;
    }

    public app.ptt.addressbook.Contact getContact4() {
        return this.contact;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Null for headers and for contacts without a first entry name, since only the contact
     * constructor creates this User.
     */
    @Override
    protected Contact getContact() {
        return this.profileImage;
    }

    @Override
    protected ProfileImageView findProfileImage(View view) {
        return (ProfileImageView)view.findViewById(R.id.thumbnail);
    }

    /**
     * Header rows are type 0 and contact rows type 1; createView inflates only when convertView is
     * null, so a reused view must come from a row of the same type.
     */
    @Override
    public int getViewType() {
        int type;
        if (this.header)
            type = 0;
        else
            type = 1;
        return type;
    }

    /**
     * Headers report disabled and contact rows enabled.
     */
    @Override
    public boolean isEnabled() {
        boolean enabled;
        if (this.header)
            enabled = false;
        else
            enabled = true;
        return enabled;
    }

    /**
     * A non-null convertView is reused as it is; for a header it is cast straight to TextView. For
     * a contact row every child view is reset (texts, visibilities, icons, tile, invite button)
     * because a reused view may still show another contact.
     */
    @Override
    @SuppressLint("InflateParams")
    public View createView(View convertView, ViewGroup parent) {
        getUpdateTime();
        isAdmin();
        SeldezoBaseApplication.getInstance();
        ClientCore client = SeldezoClientHelper.getClient();
        final Context context = parent.getContext();
        boolean isLand = SeldezoBaseApplication.isLandscape();
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (this.header) {
                view = inflater.inflate(R.layout.section, null);
            } else {
                // Orientation only matters when a view is inflated; a reused view keeps whichever
                // layout it already had.
                if (isLand) {
                    view = inflater.inflate(R.layout.address_book_landscape, null);
                }
                else {
                    view = inflater.inflate(R.layout.address_book_portrait, null);
                }
            }
        }
        if (this.header) {
            ((TextView)view).setText(this.title);
            return view;
        }
        else {
            // Auto login decides whether the avatar tile is shown and drawn circular; without it
            // the tile is hidden (8) and no picture is requested.
            boolean auto = client.isAutoLogin();
            final ProfileImageView tile = findProfileImage(view);
            view.setTag(null);
            TextView nameText = (TextView)view.findViewById(R.id.name_text);
            View infoBox = view.findViewById(R.id.info_parent);
            TextView infoText = (TextView)infoBox.findViewById(R.id.info_text);
            ImageView bonus = (ImageView)view.findViewById(R.id.bonus);
            ImageView infoExtra = (ImageView)view.findViewById(R.id.info_extra);
            ImageView infoIcon = (ImageView)view.findViewById(R.id.info_icon);
            final View inviteParent = view.findViewById(R.id.invite_btn_parent);
            ContactNames.setTextViewById(view, R.id.name_text, true);
            ContactNames.setTextViewById(view, R.id.info_text, true);
            nameText.setText(this.title);
            infoText.setText(this.subtitle);
            // The invite area is always made visible; the invite button inside it is shown or
            // hidden further down.
            inviteParent.setVisibility(View.VISIBLE);
            int infoVisibility;
            // Example: an empty subtitle with iconName "icon" still shows the info box (0 is
            // VISIBLE), while an empty subtitle with no icon hides it (8 is GONE).
            if (!ImageUtils.isEmpty(this.subtitle) || this.iconName != null)
                infoVisibility = 0;
            else
                infoVisibility = 8;
            infoBox.setVisibility(infoVisibility);
            int dimension;
            // infoExtra may be absent from the inflated layout; when it is present, its icon is
            // sized from the list item text dimension.
            if (infoExtra != null) {
                if (this.iconName != null) {
                    Drawable drawable = IconHelper.loadDrawable(this.iconName, null, ListViews.getDimensionPixelSize(R.dimen.list_item_text));
                    infoExtra.setImageDrawable(drawable);
                } else {
                    infoExtra.setImageDrawable(null);
                }
                if (this.iconName != null)
                    dimension = 0;
                else
                    dimension = 8;
                infoExtra.setVisibility(dimension);
            }
            // Both views are hidden whenever the layout contains them.
            if (bonus != null)
                bonus.setVisibility(8);
            if (infoIcon != null)
                infoIcon.setVisibility(8);
            if (auto)
                dimension = 0;
            else
                dimension = 8;
            tile.setVisibility(dimension);
            // Tile state left by a previous contact is cleared before any new icon is set.
            tile.clearTiles();
            tile.setStatusDrawable((Drawable)null, 0.0F);
            tile.setForegroundDrawable((Drawable)null);
            tile.setCircular(auto);
            if (auto) {
                // Read once here and passed both to the name-based fallback image and to
                // bindProfileImage.
                boolean streamed = App.config.getContactImages().getValue();
                final app.ptt.addressbook.Contact contact = this.contact;
                if (contact != null) {
                    // A fresh request flag is stored in tileRequests. It is cleared when the
                    // loader returns an icon straight away.
                    BooleanHolder[] requestHolder = this.tileRequests = new BooleanHolder[]{new BooleanHolder(false)};
                    BooleanHolder tileRequests = new BooleanHolder();
                    // The loader receives this item as its PictureCallback and the view as the
                    // object to report back. A non-null return is an icon that is available at
                    // once; otherwise a result can arrive later through onPictureLoaded or
                    // onPictureFailed.
                    RefCountedHandle icon = this.pictureLoader.load(contact, this, view, requestHolder[0], tileRequests);
                    if (icon != null) {
                        tile.setOnlyTileIcon(icon, this.contact.getIdString());
                        this.tileRequests = null;
                    } else {
                        // Until the loader answers, the tile shows an image made from the title.
                        // If the loader left its second flag unset and a profile User exists, the
                        // profile image is bound over it.
                        icon = ProfileImageLoader.loadImageByName(this.title, 0, streamed);
                        tile.setOnlyTileIcon(icon, this.contact.getIdString());
                        if (!tileRequests.isEnabled() && this.profileImage != null) {
                            bindProfileImage(view, tile, true, false, client, streamed, null);
                        }
                    }
                    // Released in both branches once the tile has been given the handle.
                    icon.release();
                } else {
                    // A row without an address-book contact goes straight to the profile image.
                    bindProfileImage(view, tile, true, false, client, streamed, null);
                }
            }
            final Strings strings = App.getNetworkFactory();
            final Button inviteBtn = (Button)view.findViewById(R.id.invite_btn);
            TextView requestSentText = (TextView)view.findViewById(R.id.request_sent_text);
            final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
            // Requests are worded for contacts with entries and invites for the others. The next
            // step refreshes selected from the contact's flag, so the sent label follows the
            // contact rather than the value copied in the constructor.
            if (contact != null)
                requestSentText.setText(strings.getString(contact.hasEntries() ? "add_contact_request_sent" : "add_contact_invite_sent"));
            if (contact != null)
                this.selected = contact.isFlagged();
            if (this.selected)
                dimension = 0;
            else
                dimension = 8;
            requestSentText.setVisibility(dimension);
            // Hidden is what the invite click sets, so a redrawn row for that contact keeps the
            // progress bar shown and the button gone.
            if (contact != null && contact.isHidden())
                dimension = 0;
            else
                dimension = 8;
            progressBar.setVisibility(dimension);
            // The button appears only when a listener reference was set, the contact is not
            // flagged and no invite is under way. Example: a flagged contact shows the sent label
            // and no button.
            if (contact != null && this.listener != null && !this.selected && !contact.isHidden()) {
                inviteBtn.setVisibility(View.VISIBLE);
                inviteBtn.setText(strings.getString(contact.hasEntries() ? "button_add" : "invite_friends_invite"));
                // The weak reference is resolved again at click time because the listener may have
                // been collected. Only then is the row switched to progress, the contact marked
                // hidden and the invite passed on.
                inviteBtn.setOnClickListener(view1 -> {
                    WeakReference<ContactInviteListener> listener = this.listener;
                    if (listener != null) {
                        ContactInviteListener listener2 = listener.get();
                        if (listener2 != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            inviteBtn.setVisibility(View.GONE);
                            this.contact.setHidden(true);
                            listener2.onInvite(this.contact);
                        }
                    }
                });
            } else {
                inviteBtn.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Fills a pooled LoadRequest with the contact, this item, the reported object and the handle,
     * then posts it to the application with no delay instead of touching the tile inside the
     * loader callback.
     */
    @Override
    public void onPictureLoaded(Object object, app.ptt.addressbook.Contact imageProvider, RefCountedHandle handle) {
        LoadRequests.LoadRequest request = LoadRequests.obtain();
        request.initWithContact(imageProvider, this, object, handle);
        SeldezoBaseApplication.getInstance().postDelayedRunnable(request, 0L);
    }

    /**
     * Same hand-off as onPictureLoaded, but with a null handle.
     */
    @Override
    public void onPictureFailed(Object object, app.ptt.addressbook.Contact imageProvider) {
        LoadRequests.LoadRequest request = LoadRequests.obtain();
        request.initWithContact(imageProvider, this, object, null);
        SeldezoBaseApplication.getInstance().postDelayedRunnable(request, 0L);
    }

    /**
     * Drops the result when the contact is no longer this row's, or when the tile no longer holds
     * that contact's id at position 0, as after the view has been reused. With an icon the tile
     * shows it; without one, the profile image is bound if it exists.
     */
    @Override
    public void onContactLoaded(app.ptt.addressbook.Contact image, View iconView, RefCountedHandle icon) {
        ProfileImageView tile;
        ClientCore client;
        if (image == this.contact) {
            tile = findProfileImage(iconView);
            if (tile != null && tile.hasTileAt(image.getIdString(), 0)) {
                if (icon != null) {
                    getUpdateTime();
                    tile.setOnlyTileIcon(icon, this.contact.getIdString());
                } else if (this.profileImage != null) {
                    SeldezoBaseApplication.getInstance();
                    client = SeldezoClientHelper.getClient();
                    boolean streamed = App.config.getContactImages().getValue();
                    bindProfileImage(iconView, tile, true, false, client, streamed, null);
                }
            }
        }
    }

    /**
     * createView only checks that a reference was set; the click handler also checks that the
     * referent is still alive.
     */
    void setListener(ContactInviteListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    private boolean header;
    private Contact profileImage;
    private String title;
    private String subtitle;
    private String iconName;
    private app.ptt.addressbook.Contact contact;
    private PictureLoader pictureLoader;
    private boolean selected;
    private WeakReference<ContactInviteListener> listener;
}
