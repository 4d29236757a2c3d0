/*
 * Builds a menu dialog with one row per contact URI and opens the chosen URI with an ACTION_VIEW
 * intent. The item list and the light-theme setting are fixed at construction. currentMenu holds
 * the dialog only while it is shown: it is set when showMenu succeeds and cleared after the dialog
 * is released on dismiss or cancel.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;

import app.text2.Strings;
import app.uri.ContactUri;

import java.util.List;

/**
 * This class must be instantiated as SeldezoActivity.LinksMenu, because the close and cancel
 * handlers cast it to that type.
 */
class LinkMenuHelper {

    LinkMenuHelper(List<ContactUri> items) {
        this.items = items;
        // The theme is read once here, so a later theme change does not restyle the link
        // highlights of this menu.
        this.lightTheme = (boolean) AppGlobals.uiSettings.getLightTheme().getValue();
    }

    private final List<ContactUri> items;
    private final boolean lightTheme;

    public BaseDialog getCurrentMenu() {
        return currentMenu;
    }

    private BaseDialog currentMenu;

    /**
     * Returns null, showing nothing, when there are no items or showMenu returns null; otherwise
     * returns the shown menu, also stored as currentMenu.
     */
    public BaseDialog createMenu(Context context) {
        if (this.items != null && !this.items.isEmpty()) {
            MenuDialog menu = new MenuDialog(true, true) {
                private boolean wasClicked;

                @Override
                public void onItemSelected(View v, int ndx) {
                    this.wasClicked = true;
                    SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
                    // Nothing opens unless the client is signed in and the index is inside the
                    // list. The intent is built from the URI's string form and started from the
                    // application object.
                    if (SeldezoClientHelper.getClient().isSignedIn() && ndx >= 0 && ndx < LinkMenuHelper.this.items.size()) {
                        ContactUri contactUri = LinkMenuHelper.this.items.get(ndx);
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(contactUri.toString()));
                        intent.addFlags(268435456);
                        app.startActivity(intent);
                    }
                }

                @Override
                public int getItemCount() {
                    return LinkMenuHelper.this.items.size();
                }

                @Override
                public void bindItem(View v, int ndx) {
                    Strings c = AppGlobals.getNetworkFactory();
                    ImageView image = (ImageView) v.findViewById(R.id.info_icon);
                    TextView title = (TextView) v.findViewById(R.id.name_text);
                    String text = null;
                    String link = null;
                    String iconName = null;
                    if (ndx >= 0 && ndx < LinkMenuHelper.this.items.size()) {
                        ContactUri contactUri = LinkMenuHelper.this.items.get(ndx);
                        // Type 2 gets the email text and icon, 4 the call text and icon, and every
                        // other type the web ones; in each case the URI value is the link.
                        switch (contactUri.getType()) {
                            case 2:
                                text = c.getString("alert_open_email");
                                link = contactUri.getValue();
                                iconName = "ic_email";
                                break;
                            case 4:
                                text = c.getString("alert_open_call");
                                link = contactUri.getValue();
                                iconName = "ic_phone";
                                break;
                            default:
                                text = c.getString("alert_open_web");
                                link = contactUri.getValue();
                                iconName = "ic_web";
                        }
                    }

                    // The %link% placeholder in the text is highlighted with the link. An index
                    // out of range leaves text, link and icon name null, which hides the icon.
                    title.setText(ListViews.highlightSubstring(text, "%link%", link, LinkMenuHelper.this.lightTheme ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link));
                    image.setVisibility(iconName != null ? View.VISIBLE : View.GONE);
                    IconHelper.setIcon(image, iconName);
                    image.setEnabled(true);
                    v.setEnabled(true);
                }

                @Override
                public boolean isItemEnabled(int ndx) {
                    return true;
                }

                @Override
                public void onDismissed() {
                    // Dismissal releases the shown dialog's alertDialog through the owning
                    // activity, then drops currentMenu.
                    SeldezoActivity.LinksMenu linksMenu = (SeldezoActivity.LinksMenu) LinkMenuHelper.this;
                    BaseDialog current = linksMenu.getCurrentMenu();
                    if (current != null) {
                        linksMenu.activity.releaseDialog(current.alertDialog);
                    }

                    LinkMenuHelper.clearMenu(LinkMenuHelper.this);
                }

                @Override
                public void onCancelled() {
                    // Same cleanup as onDismissed.
                    SeldezoActivity.LinksMenu linksMenu = (SeldezoActivity.LinksMenu) LinkMenuHelper.this;
                    BaseDialog current = linksMenu.getCurrentMenu();
                    if (current != null) {
                        linksMenu.activity.releaseDialog(current.alertDialog);
                    }

                    LinkMenuHelper.clearMenu(LinkMenuHelper.this);
                }
            };
            if (menu.showMenu(context, null, R.layout.menu_check) != null) {
                this.currentMenu = menu;
                return menu;
            }
        }

        return null;
    }

    /**
     * Sets currentMenu to null, so getCurrentMenu returns null until createMenu shows a new menu.
     */
    static void clearMenu(LinkMenuHelper linkMenuHelper) {
        linkMenuHelper.currentMenu = null;
    }

}
