/*
 * Builds the rows of a push-to-talk button list. Each PttButtonItem inflates or reuses a
 * ptt_button view and fills in a name, a mode label, a source icon, an optional signal or lock
 * icon and up to three contact lines. Contact lines come from buildContactText, which resolves a
 * contact for each slot through the client core and styles its display name. Every optional part
 * is set to VISIBLE or GONE explicitly, so a recycled row never keeps text or icons from the item
 * it showed before.
 */
package com.seldezo.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.Contact;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.buttons.KeyPttButton;
import com.seldezo.platform.buttons.VoxPttButton;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.pttbuttons.ConnectionProvider;

import app.roster.ChannelWithSettings;
import app.text2.Strings;

/**
 * Adds only the static contact-text helper and the row item type; list storage and view recycling
 * stay in ItemListAdapter.
 */
class ButtonListAdapter extends ItemListAdapter {
    /**
     * Returns the styled contact line for slot index of the button, or null when no contact
     * resolves. Example: if the connected contact lacks permission two and slot 1 is hidden, slot
     * 1 shows that connected contact instead of the stored one.
     */
    static CharSequence buildContactText(Contact button, ClientCore core, int index) {
        ChannelWithSettings channel2 = core.getStatusStore().getConnectedContact();
        app.roster.Contact contact = channel2;
        // showSelf is true only when a contact is connected and it lacks permission two; for that
        // case contact already holds the connected contact.
        boolean showSelf = contact != null && !channel2.hasPermissionTwo();
        // The stored id for the current account is looked up unless the slot is hidden and
        // showSelf holds, so the connected contact is kept only when both are true.
        if (!button.isHidden(index) || !showSelf) {
            String id = button.getContact(index, core.getAccount().getId());
            contact = core.getContacts().find(id);
        }
        if (contact == null) {
            return null;
        }
        // A non-empty default name for the contact's type becomes a prefix followed by one space;
        // an empty one adds nothing, leaving just the display name.
        String prefix = ContactNames.getDefaultName(contact.getType());
        if (!ImageUtils.isEmpty(prefix)) {
            prefix = prefix + " ";
        }
        final String expectedName = ContactNames.getContactDisplayNameOrEmpty(contact);
        CharSequence text = prefix + expectedName;
        // A true value of the light-theme setting selects the White link style, and false selects
        // the Black one.
        final boolean nightMode = AppGlobals.config.getLightTheme().getValue().booleanValue();
        text = ListViews.highlightSubstring(
            text.toString(),
            expectedName,
            expectedName,
            nightMode ?
                R.style.TextStyle_White_Link :
                R.style.TextStyle_Black_Link
        );
        return text;
    }

    /**
     * List row for one PTT button; it is always enabled and of the default view type, so all such
     * rows share recycled views.
     */
    public static class PttButtonItem implements ListItem {
        private Contact button;

        public PttButtonItem(Contact button) {
            this.button = button;
        }

        public Contact getButton() {
            return this.button;
        }

        @Override
        public int getViewType() {
            return ItemListAdapter.DEFAULT_VIEW_TYPE;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            // Reuses convertView when one is given; otherwise inflates ptt_button without
            // attaching it to parent, so the list itself adds it.
            View view = convertView !=null ? convertView :
                (inflater = LayoutInflater.from(parent.getContext())) != null ? inflater.inflate(R.layout.ptt_button, null) :
                null;
            // A null button yields the view as is, fresh or recycled, with none of its fields
            // updated.
            if (button == null) {
                return view;
            }
            Strings strings = AppGlobals.getNetworkFactory();
            String name = button.getSortKey();
            ButtonSourceType sourceType = button.getType();
            Resources resources = SeldezoBaseApplication.getInstance().getResources();
            // Without resources the view is also returned without being filled in.
            if (resources == null) {
                return view;
            }
            String uri = null;
            // Maps the source type's ordinal to an icon resource name. Ordinals with no case leave
            // uri null, and the main icon is then hidden if loading yields no drawable.
            switch (sourceType.ordinal()) {
                case 0:
                    uri = "ic_ptt_screen";
                    break;
                case 6:
                    uri = "ic_ptt_emergency";
                    break;
                case 7:
                    uri = "ic_ptt_hardware";
                    break;
                case 8: // fallthrough
                case 13: // fallthrough
                case 16:
                    uri = "ic_ptt_bluetooth";
                    break;
                case 9:
                    uri = "ic_ptt_media";
                    break;
                case 10: // fallthrough
                case 11: // fallthrough
                case 12:
                    uri = "ic_ptt_headset";
                    break;
                case 14:
                    uri = "ic_ptt_code";
                    break;
                case 15:
                    uri = "ic_ptt_plantronics";
                    break;
                case 17:
                    uri = "ic_ptt_dellking";
                    break;
                case 19:
                    uri = "ic_ptt_vox";
                    break;
                default:
                    break;
            }
            String modeName = null;
            // Mode label precedence: a hidden first slot shows the emergency label, then a Vox
            // source shows a label chosen by hold-to-talk, and otherwise the mode ordinal decides.
            // Unmatched ordinals leave modeName null, so the label is hidden.
            if (button.isHidden(0)) {
                modeName = strings.getString("advanced_key_action_type_emergency");
            } else if (button.getType() == ButtonSourceType.Vox) {
                // The cast requires every Vox-type button to be a VoxPttButton, or it throws
                // ClassCastException.
                modeName = strings.getString(((VoxPttButton)button).isHoldToTalk() ?
                    "advanced_key_action_type_shown" :
                    "advanced_key_action_type_hidden");
            } else {
                switch (button.getMode().ordinal()) {
                    case 1:
                        modeName = strings.getString("advanced_key_action_type_ptt");
                        break;
                    case 2:
                    case 3:
                        modeName = strings.getString("advanced_key_action_type_toggle");
                        break;
                    case 4:
                        modeName = strings.getString("advanced_key_action_type_disabled");
                        break;
                    default:
                        break;
                }
            }
            String state = null;
            // Only these three source types get a signal icon, and for them the button must
            // implement ConnectionProvider for the cast to succeed.
            if (sourceType == ButtonSourceType.BluetoothSpp ||
                sourceType == ButtonSourceType.BluetoothLe ||
                sourceType == ButtonSourceType.RennoTia) {
                // Connection types -2 and -1 map to the unknown and error icons, and 0 to 3 map to
                // that many bars.
                switch (((ConnectionProvider)button).getConnectionType()) {
                    case -2:
                        state = "ic_wireless_signal_unknown";
                        break;
                    case -1:
                        state = "ic_wireless_signal_error";
                        break;
                    case 0:
                        state = "ic_wireless_signal_0_bar";
                        break;
                    case 1:
                        state = "ic_wireless_signal_1_bar";
                        break;
                    case 2:
                        state = "ic_wireless_signal_2_bar";
                        break;
                    case 3:
                        state = "ic_wireless_signal_3_bar";
                        break;
                    // Any value above 3 or below -2 lands here, so both 7 and -5 show four bars.
                    default:
                        state = "ic_wireless_signal_4_bar";
                        break;
                }
            }

            // Non-wireless sources leave state null and skip the load, so icn starts out null.
            Drawable icn = state != null ? IconHelper.loadDrawable(state) : null;

            // The lock icon is only a fallback: it is used when no signal icon loaded and the
            // button is a KeyPttButton matching the current key.
            if (icn == null && button instanceof KeyPttButton && ((KeyPttButton)button).matchesCurrentKey()) {
                icn = IconHelper.loadDrawable("ic_locked");
            }

            SeldezoBaseApplication.getInstance().getClass();
            ClientCore core = SeldezoClientHelper.getClient();
            // The three contact lines use slots 0, 1 and 2; each is hidden below when its text is
            // null or empty.
            CharSequence text1 = buildContactText(button, core, 0);
            CharSequence text2 = buildContactText(button, core, 1);
            CharSequence text3 = buildContactText(button, core, 2);
            Drawable drawable = IconHelper.loadDrawable(uri);
            TextView tx = (TextView)view.findViewById(R.id.buttonName);
            TextView tm = (TextView)view.findViewById(R.id.buttonMode);
            TextView tct1 = (TextView)view.findViewById(R.id.buttonContact1);
            TextView tct2 = (TextView)view.findViewById(R.id.buttonContact2);
            TextView tct3 = (TextView)view.findViewById(R.id.buttonContact3);
            ImageViewEx ipt = (ImageViewEx)view.findViewById(R.id.buttonImage);
            ImageViewEx ics = (ImageViewEx)view.findViewById(R.id.buttonSecondaryImage);
            // Each field is set to either VISIBLE or GONE and never left as it was, because a
            // recycled convertView may still show the previous button's values.
            if (name != null) {
                tx.setText(name);
                tx.setVisibility(View.VISIBLE);
            } else {
                tx.setVisibility(View.GONE);
            }
            if (modeName != null) {
                tm.setText(modeName);
                tm.setVisibility(View.VISIBLE);
            } else {
                tm.setVisibility(View.GONE);
            }
            if (drawable != null) {
                ipt.setImageDrawable(drawable);
                ipt.setVisibility(View.VISIBLE);
            } else {
                ipt.setVisibility(View.GONE);
            }
            if (icn != null) {
                ics.setImageDrawable(icn);
                ics.setVisibility(View.VISIBLE);
            } else {
                ics.setVisibility(View.GONE);
            }
            if (!ImageUtils.isEmpty(text1)) {
                tct1.setText(text1);
                tct1.setVisibility(View.VISIBLE);
            } else {
                tct1.setVisibility(View.GONE);
            }
            if (!ImageUtils.isEmpty(text2)) {
                tct2.setText(text2);
                tct2.setVisibility(View.VISIBLE);
            } else {
                tct2.setVisibility(View.GONE);
            }
            if (!ImageUtils.isEmpty(text3)) {
                tct3.setText(text3);
                tct3.setVisibility(View.VISIBLE);
            } else {
                tct3.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
