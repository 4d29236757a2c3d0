/*
 * A fixed, disabled contact-list row that stands for the address book. It shows an address-book
 * icon and a localized title in place of a contact, and shows a counter and info text only when
 * count is positive. setContactCount stores the count and rebinds through setContact with a null
 * contact. setParentListener keeps the parent weakly, and each visibility change of the bound
 * LinearLayoutEx forwards onItemSelected(null, 16) to it. reset also drops that parent reference.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.viewevents.ViewVisibilityListener;

import java.lang.ref.WeakReference;

class AddressBookSuggestionItem extends ContactRowPresenter implements ViewVisibilityListener {

    @Override
    public void reset() {
        super.reset();
        listener = null;
    }

    @Override
    public long getSortKey() {
        // The sort keys are constants, so this row's place among other rows never depends on
        // contact data.
        return 0;
    }

    @Override
    public long getSecondarySortKey() {
        return -2;
    }

    @Override
    protected void updateCrosslink(View view) {
        // The crosslink area is cleared rather than filled, since the row is bound with a null
        // contact.
        clearViewState(view);
    }

    @Override
    protected CharSequence getDisplayName2(View view) {
        return App.getNetworkFactory().getString("address_book_contacts_title");
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    protected void bindThumbnail(ProfileImageView imageView, boolean asLeader) {
        // The icon is set in bindProfileImage()
    }

    @Override
    protected void bindProfileImage(View view, final ProfileImageView imageView, boolean updateThumbnail,
                                    boolean animate, ClientCore engine,
                                    boolean isCircular, String imageContactName) {
        // Shows the address book icon instead of a profile picture
        imageView.clearTiles();
        // Status and foreground drawables are cleared before the icon is set, so nothing left from
        // an earlier bind of the same view stays on top of it.
        imageView.setStatusDrawable(null, 0.0F);
        imageView.setForegroundDrawable(null);
        IconHelper.setIcon(imageView, "ic_address_book");
    }

    @Override
    public void onVisibilityChanged(View view) {
        // The parent is held through a WeakReference and may already be collected, so both the
        // reference and its target are checked for null before the call.
        WeakReference<ContactEventListener> ref = listener;
        if (ref != null) {
            ContactEventListener target = ref.get();
            if (target != null) {
                // It passes a null item with the fixed code 16, and the parent listener decides
                // what that means.
                target.onItemSelected(null, 16);
            }
        }
    }

    @Override
    protected CharSequence getInfoText() {
        // A zero or negative count returns null, which gives no info text.
        if (count <= 0) {
            return null;
        } else {
            return App.getNetworkFactory().getString("address_book_contacts_info");
        }
    }

    @Override
    protected void hideButton(ImageButton button) {
        button.setOnClickListener(null);
        button.setFocusable(false);
        button.setClickable(false);
        button.setVisibility(View.GONE);
        button.setContentDescription("");
    }

    @Override
    protected void bindCounter(View view) {
        // With no contacts the parent class's counter binding is used unchanged. Otherwise the
        // formatted count is shown, for example ImageUtils.formatCount(5) for count 5.
        if (count <= 0) {
            super.bindCounter(view);
            return;
        }

        TextView counterText = view.findViewById(R.id.counter_text);
        counterText.setText(ImageUtils.formatCount(count));
        // The listener, tag, focus and clickability are cleared, so the counter only displays the
        // number and takes no input.
        view.setOnClickListener(null);
        view.setTag(null);
        view.setFocusable(false);
        view.setClickable(false);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void clearRow(View view) {
        clearRowViews(view);
    }

    @Override
    protected void onBeforeBind(View view) {
        // The cast requires the row view to be a LinearLayoutEx. Registering this object there is
        // what drives onVisibilityChanged.
        LinearLayoutEx l = (LinearLayoutEx)view;
        l.setVisibilityEvents(this);
    }

    public void setContactCount(int count, boolean contactMenuLaunched) {
        // The count is stored before setContact, so bindCounter and getInfoText read the new value
        // on the next bind.
        this.count = count;
        setContact(null, ContactRow.ContactViewMode.CONTACT_LIST, false, contactMenuLaunched);
    }

    public void setParentListener(ContactEventListener listener) {
        // A null argument clears the reference. Otherwise the listener is wrapped weakly, so this
        // row does not keep the parent alive.
        this.listener = (listener == null ? null : new WeakReference<>(listener));
    }

    private WeakReference<ContactEventListener> listener;
    private int count;
}
