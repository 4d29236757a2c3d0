/*
 * Long-press handler for the contact list. It clears the controller's current selection and looks
 * up the row for the pressed item. For contacts of type 0, 1 or 3 it builds a ContactMenuAdapter
 * and hands the menu dialog it shows to the controller. Every long press is reported as consumed,
 * even when no menu appears.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrinex.pocid.R;

import app.roster.Contact;

import java.util.ArrayList;

public final class ContactLongClickListener implements AdapterView.OnItemLongClickListener {
    public final ContactListController controller;

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        String contactDisplayName;
        ContactListController mainTabsPanel = this.controller;
        ListView listView = (ListView) adapterView;
        mainTabsPanel.clearSelection();
        MainActivity activity = mainTabsPanel.activity;
        // The row is looked up by the id argument cast to int, not by the position argument.
        ContactRow itemAt = ListViews.getItemAt(listView, (int) id);
        if (activity != null && itemAt != null) {
            Contact contact = itemAt.contact;
            if (contact != null) {
                int type = contact.getType();
                if (type == 0 || type == 1 || type == 3) {
                    boolean isType0 = type == 0;
                    boolean isType1 = type == 1;
                    boolean isType3 = type == 3;
                    ArrayList items = new ArrayList();
                    // Invitation rows use the contact's raw name as the menu title; all other rows
                    // use the display name from ContactNames.
                    if (itemAt instanceof InvitationItem) {
                        contactDisplayName = contact.getName();
                    } else {
                        contactDisplayName = ContactNames.getContactDisplayName(contact);
                    }
                    // The items list is still empty when passed to the adapter, and the three
                    // flags tell it which of the allowed types the contact has.
                    mainTabsPanel.setDialog(new ContactMenuAdapter(mainTabsPanel, true, true, items, itemAt, isType1, contact, isType3, isType0, activity).showMenu(activity, contactDisplayName, R.layout.menu_check));
                }
            }
        }
        return true;
    }

    public ContactLongClickListener(ContactListController controller) {
        this.controller = controller;
    }
}
