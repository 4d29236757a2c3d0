/*
 * Context menu for one PTT button, offering configure and, when the button is available now,
 * delete. The item list is rebuilt inside getItemCount, so bindItem and onItemSelected see
 * whatever the last such call produced. onCancelled registers an event listener that refreshes the
 * list, or closes the menu when the button disappears. onDismissed unregisters that listener and
 * releases the dialog.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.platform.buttons.PttButton;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;

import app.events.Event;
import app.session.Counter;
import app.text.TextBuilders;
import app.text2.Strings;

import java.util.ArrayList;

class PttButtonsAdapter extends ContextMenu {
    /**
     * Non-null only between onCancelled and onDismissed. It is kept so the same instance can be
     * removed.
     */
    private ItemActions listener;
    final PttButtonsActivity activity;
    final ArrayList items;
    final com.seldezo.client.core.Contact button;

    PttButtonsAdapter(PttButtonsActivity activity, boolean showTitle, boolean showIcons, ArrayList items, com.seldezo.client.core.Contact button) {
        super(showTitle, showIcons);
        this.activity = activity;
        this.items = items;
        this.button = button;
    }

    @Override
    public void onItemSelected(View view, int position) {
        if (position < 0 || position >= this.items.size()) {
            return;
        }
        
        // Each entry wraps a menu resource id, and that id selects the action.
        int action = ((Counter)this.items.get(position)).getValue();
        switch (action) {
        case R.id.menu_button_configure:
            SeldezoActivityBase context = this.activity;
            // The configure screen receives the button's id under the "buttonId" extra.
            Intent intent = new Intent(context, PttButtonConfigureActivity.class);
            intent.putExtra("buttonId", this.button.getId());
            context.startActivity(intent);
            break;
        case R.id.menu_button_delete:
            AppGlobals.getPttButtons().isButtonAssigned(this.button);
            break;
        }
    }
    
    @Override
    public int getItemCount() {
        // Clearing and refilling here keeps the entries in step with the button's current
        // availability. For example, an unavailable button yields only the configure entry and a
        // count of 1.
        this.items.clear();
        TextBuilders.addWrappedInt(R.id.menu_button_configure, this.items);
        if (this.button.isAvailableNow()) {
            TextBuilders.addWrappedInt(R.id.menu_button_delete, this.items);
        }
        return this.items.size();
    }
    
    @Override
    public boolean isItemEnabled(int position) {
        // Every listed position is enabled, and out-of-range positions are not.
        return position >= 0 && position < this.items.size();
    }
    
    @Override
    public void bindItem(View view, int index) {
        String resource = null;
        String iconResource = null;
        Strings network = AppGlobals.getNetworkFactory();
        ImageView iconView = (ImageView)view.findViewById(R.id.info_icon);
        TextView textView = (TextView)view.findViewById(R.id.name_text);
        // An out-of-range index leaves the text and icon null and disables the row. An
        // unrecognized id in range shows a blank row that is still enabled.
        if (index >= 0 && index < this.items.size()) {
            int action = ((Counter)this.items.get(index)).getValue();
            switch (action) {
            case R.id.menu_button_configure:
                resource = network.getString("menu_button_configure");
                iconResource = "ic_edit";
                break;
            case R.id.menu_button_delete:
                resource = network.getString("menu_button_delete");
                iconResource = "ic_delete";
                break;
            }
        }
        textView.setText(resource);
        iconView.setVisibility(iconResource != null ? View.VISIBLE : View.GONE);
        IconHelper.setIcon(iconView, iconResource);
        boolean enabled = index >= 0 && index < this.items.size();
        iconView.setEnabled(enabled);
        view.setEnabled(enabled);
    }
    
    @Override
    public void onDismissed() {
        // Unregisters and forgets the listener created in onCancelled, so events stop reaching a
        // closed menu.
        this.activity.releaseDialog(this.alertDialog);
        SeldezoBaseApplication.removeListener(this.listener);
        this.listener = null;
    }

    @Override
    public void onCancelled() {
        // ContextMenuShowListener calls this from onShow, so the event listener is registered once the
        // dialog appears.
        this.listener = new ItemActions() {
            @Override
            public void setData(Event e) {
                // Event 118 redraws the list. Event 100 closes the menu once the button's id no
                // longer resolves to a button.
                switch (e.getType2()) {
                case 118:
                    PttButtonsAdapter.this.refreshList();
                    break;
                case 100:
                    if (AppGlobals.getPttButtons().getButtonById(PttButtonsAdapter.this.button.getId()) == null) {
                        PttButtonsAdapter.this.dismissAndClear();
                    }
                    break;
                default:
                    break;
                }
            }
            
            // Each of the remaining callbacks hands this listener to a matching ItemActionsHelper
            // method.
            @Override
            public void refresh() {
                ItemActionsHelper.refreshItem(this);
            }
            
            @Override
            public void setText2(String text) {
                ItemActionsHelper.setItemText(this, text);
            }
            
            @Override
            public void setActive2(boolean checked) {
                ItemActionsHelper.setItemFlag(this, checked);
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
        };
        // Registration happens only here, and onDismissed removes the listener stored in the
        // field.
        SeldezoBaseApplication.addListener(this.listener);
    }
}
