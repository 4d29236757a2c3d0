package com.seldezo.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrinex.pocid.R;

import app.chat.item.ChatItem;
import app.roster.Contact;

import java.util.ArrayList;

public final class RecentItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final ContactListController owner;

    /**
     * Always returns true, so the long press is consumed even when no menu appears.
     */
    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        ContactListController owner = this.owner;
        
            ListView list = (ListView)parent;
            owner.clearSelection();
            MainActivity activity = owner.activity;
            // The row is looked up by the id cast to int, not by position.
            ContactRow itemView = ListViews.getItemAt(list, (int)id);
            // Only recent-item rows get a context menu. A row with no contact stops here.
            if (activity != null && itemView instanceof RecentItemView) {
                Contact item = itemView.contact;
                if (item == null) {
                    return true;
                }
                
                ChatItem message = ((RecentItemView)itemView).getChatItem();
                int itemType = item.getType();
                // The menu starts from an empty list.
                ArrayList items = new ArrayList<>();
                String displayName = ContactNames.getContactDisplayName(item);
                RecentItemMenuAdapter menu = new RecentItemMenuAdapter(owner, true, true, items, item, itemType, message);
                
                Dialog dialog = menu.showMenu(activity, displayName, R.layout.menu_check);
                // The owner records whatever dialog showMenu returns.
                owner.setDialog(dialog);
            }
            

        return true;
    }

    public RecentItemLongClickListener(ContactListController owner) {
        this.owner = owner;
    }
    
}
