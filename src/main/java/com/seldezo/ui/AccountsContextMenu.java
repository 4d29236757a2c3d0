/*
 * Builds a context menu for one account row whose entries, sign-in and remove, are recomputed from
 * client state each time the item count is asked for. getItemCount fills menuItemIds, and bindItem
 * and onItemSelected then map a position to an id through that same list, so the count must be
 * taken before binding or selection. onCancelled registers an event listener that refreshes the
 * items when certain event types arrive. onDismissed unregisters it, but only when the closing
 * dialog is the owning list's menuDialog.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.CompletionTask;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.App;

import com.seldezo.client.accounts.BaseAccount;
import app.events.Event;
import app.text2.Strings;

import java.util.ArrayList;

class AccountsContextMenu extends ContextMenu {
    private ItemActions accountListener;
    private final BaseAccount account;
    /**
     * List of Integer resource ids in display order. It is the same list object the caller passed
     * in, and getItemCount clears and refills it.
     */
    private final ArrayList menuItemIds;
    private final ListViewAccounts accounts;

    AccountsContextMenu(ListViewAccounts accounts, boolean fixed, boolean cancelable, ArrayList itemIds, BaseAccount account) {
        super(fixed, cancelable);
        this.accounts = accounts;
        this.menuItemIds = itemIds;
        this.account = account;
    }

    @Override
    public void bindItem(View view, int position) {
        String title = null;
        String icon = null;

        Strings nf = App.getNetworkFactory();

        ImageView imageView = (ImageView)view.findViewById(R.id.info_icon);
        TextView nameText = (TextView)view.findViewById(R.id.name_text);

        // A position outside the list leaves title and icon null, so the row shows no text and the
        // icon view is hidden by the visibility check below.
        if (position >= 0 && position < menuItemIds.size()) {
            int id = (Integer)menuItemIds.get(position);
            if (id == R.id.menu_accounts_signin) {
                title = nf.getString("menu_accounts_signin");
                icon = "ic_sign_in";
            }
            else
            if (id == R.id.menu_accounts_remove) {
                title = nf.getString("menu_accounts_remove");
                icon = "ic_delete";
            }
        }

        nameText.setText(title);
        imageView.setVisibility((icon != null) ? View.VISIBLE : View.GONE);
        IconHelper.setIcon(imageView, icon);
        imageView.setEnabled(true);
        view.setEnabled(true);
    }

    @Override
    public int getItemCount() {
        // The list is rebuilt from scratch on each call; without the clear, repeated calls would
        // append duplicate ids.
        this.menuItemIds.clear();

        ClientCore client = App.getClient();
        if (client != null) {
            // Sign-in is offered when no one is signed in or the signed-in account differs from
            // this one; a null client yields an empty menu with count 0.
            if (!client.isSignedIn() || !client.getAccount().isSameAccount(this.account)) {
                menuItemIds.add(R.id.menu_accounts_signin);
            }
            if (!this.account.isMuted()) {
                // Remove needs an unmuted account plus either a ready app or the shared device
                // accounts setting. Example: signed in as this same account, not muted, app ready
                // gives the list [remove] and count 1, so position 0 maps to remove.
                if (AppInfo.isAppReady() || App.getConfig().getEnableSharedDeviceAccounts().getValue()) {
                    menuItemIds.add(R.id.menu_accounts_remove);
                }
            }
        }

        return this.menuItemIds.size();
    }

    @Override
    public void onDismissed() {
        // Only the dialog this list currently tracks as its menu may tear down the hint and the
        // listener; any other dismissal returns early.
        if (this.accounts.menuDialog != dialog) {
            return;
        }
        this.accounts.hideHint(null);
        SeldezoBaseApplication.removeListener(this.accountListener);
        this.accountListener = null;
    }

    @Override
    public void onCancelled() {
        // The listener stays registered with the application until onDismissed removes it; apart
        // from setData, its methods forward to ItemActionsHelper.
        ItemActions result = new ItemActions() {
            @Override
            public void setData(Event event) {
                int type = event.getType2();
                // Each listed event type triggers refreshItems, which reruns the entry selection
                // in getItemCount; other types are ignored.
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 54:
                        AccountsContextMenu.this.refreshItems();
                        break;
                }
            }

            @Override
            public void setText2(String text) {
                ItemActionsHelper.setItemText(this, text);
            }

            @Override
            public void setActive2(boolean value) {
                ItemActionsHelper.setItemFlag(this, value);
            }

            @Override
            public void reset() {
                ItemActionsHelper.selectItem(this);
            }

            @Override
            public void onShown() {
                ItemActionsHelper.resetItem(this);
            }

            @Override
            public void close2() {
                ItemActionsHelper.clickItem(this);
            }

            @Override
            public void refresh() {
                ItemActionsHelper.refreshItem(this);
            }
        };
        this.accountListener = result;
        SeldezoBaseApplication.addListener(result);
    }

    @Override
    public void onItemSelected(View view, int position) {
        if (position >= 0 && position < menuItemIds.size()) {
            int id = (Integer)menuItemIds.get(position);
            if (id == R.id.menu_accounts_signin) {
                accounts.selectAccount(account);
            } else if (id == R.id.menu_accounts_remove) {
                BaseAccount account = this.account;
                if (account == null) {
                    return;
                }
                ClientCore client = App.getClient();
                // Rechecks the gate used in getItemCount at tap time, so no removal starts if the
                // client is gone or neither the app is ready nor the shared device accounts
                // setting is on.
                if (client == null || !AppInfo.isAppReady() && !App.getConfig().getEnableSharedDeviceAccounts().getValue()) {
                    return;
                }
                // The removal is handed to the client as a CompletionTask for this account; no
                // result is handled here.
                client.execute(new CompletionTask(client, account, null));
            }
        }
    }
}
