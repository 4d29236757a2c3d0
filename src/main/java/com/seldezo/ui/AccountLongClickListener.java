/*
 * Forwards each long press on an adapter item, with its view, position and id, to the accounts
 * list's showAccountMenu, then returns true to mark the press as consumed.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class AccountLongClickListener implements AdapterView.OnItemLongClickListener {

    public AccountLongClickListener(ListViewAccounts listView) {
        this.listView = listView;
    }

    public final ListViewAccounts listView;

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        listView.showAccountMenu(adapterView, view, i, l);
        return true;
    }
}
