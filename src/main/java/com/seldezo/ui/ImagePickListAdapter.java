/*
 * Menu dialog listing image-pick options for ImagePickActivity. Rows come from items, which must
 * hold ImagePickActivity.MenuItem2 entries, and every row's enabled state follows the callback's
 * isAvailable. When the onCancelled hook runs and the callback isEnabled, an event listener is
 * registered with the application to refresh the list on accepted events; onDismissed removes it
 * again. Choosing a row remembers it and runs its action, and on dismissal either that item's
 * dismiss listener runs or, with nothing chosen, the activity finishes.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;

import app.events.Event;

import java.util.List;

class ImagePickListAdapter extends MenuDialog {
   final ImagePickActivity activity;
   final List items;
   /**
    * Event listener registered in onCancelled; null before that and after dismissal.
    */
   private ItemActions listener;
   final ListViews.ImagePickCallback permission;
   /**
    * Row chosen most recently; null means dismissal finishes the activity.
    */
   private ImagePickActivity.MenuItem2 selectedItem;

   ImagePickListAdapter(ImagePickActivity activity, boolean cancelable, boolean dismissible, List items, ListViews.ImagePickCallback permission) {
      super(cancelable, dismissible);
      this.activity = activity;
      this.items = items;
      this.permission = permission;
   }

   @Override
   public void bindItem(View view, int position) {
      ImagePickActivity.MenuItem2 item = (ImagePickActivity.MenuItem2) this.items.get(position);
      TextView nameText = (TextView) view.findViewById(R.id.name_text);
      ImageView infoIcon = (ImageView) view.findViewById(R.id.info_icon);
      nameText.setText(item.text);
      infoIcon.setImageDrawable(item.icon);
      // 4 is View.INVISIBLE and 0 is View.VISIBLE, so a row without an icon keeps the icon's space
      // empty.
      int visibility = 4;
      if (item.icon != null) {
         visibility = 0;
      }

      infoIcon.setVisibility(visibility);
      boolean enabled = this.permission.isAvailable();
      infoIcon.setEnabled(enabled);
      view.setEnabled(enabled);
   }

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   @Override
   public boolean isItemEnabled(int position) {
      return this.permission.isAvailable();
   }

   @Override
   public void onCancelled() {
      if (this.permission.isEnabled()) {
         // Apart from setData, each method of this ItemActions only forwards to ItemActionsHelper.
         this.listener = new ItemActions() {
            @Override
            public void setData(Event event) {
               if (ImagePickListAdapter.this.permission.acceptsMessage(event)) {
                  ImagePickListAdapter.this.refreshList();
               }
            }

            @Override
            public void setActive2(boolean flag) {
               ItemActionsHelper.setItemFlag(this, flag);
            }

            @Override
            public void reset() {
               ItemActionsHelper.selectItem(this);
            }

            @Override
            public void refresh() {
               ItemActionsHelper.refreshItem(this);
            }

            @Override
            public void close2() {
               ItemActionsHelper.clickItem(this);
            }

            @Override
            public void onShown() {
               ItemActionsHelper.resetItem(this);
            }

            @Override
            public void setText2(String text) {
               ItemActionsHelper.setItemText(this, text);
            }
         };
         SeldezoBaseApplication.addListener(this.listener);
      }
   }

   @Override
   public void onDismissed() {
      // Only reacts while this dialog is still the activity's active menu and the activity is
      // resumed; otherwise it just unregisters.
      if (this.activity.activeMenu == this && this.activity.isResumed()) {
         if (this.selectedItem == null) {
            this.activity.finish();
         } else {
            ImagePickActivity.DismissListener dismissListener = this.selectedItem.dismissListener;
            if (dismissListener != null) {
               dismissListener.onDismiss();
            }
         }
      }

      SeldezoBaseApplication.removeListener(this.listener);
      this.listener = null;
   }

   @Override
   public void onItemSelected(View view, int position) {
      this.selectedItem = (ImagePickActivity.MenuItem2) this.items.get(position);
      ImagePickActivity.ItemAction action = this.selectedItem.action;
      if (action != null) {
         action.run();
      }
   }
}
