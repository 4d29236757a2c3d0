/*
 * Forwards long clicks on list items to the channel admin user list activity. It always returns
 * true, which marks each long click as consumed by this handler.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ChannelAdminLongClickListener implements AdapterView.OnItemLongClickListener {
   public final ChannelAdminUserListActivity activity;

   @Override
   public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
      this.activity.onItemLongClick(parent, view, position, id);
      return true;
   }

   public ChannelAdminLongClickListener(ChannelAdminUserListActivity activity) {
      this.activity = activity;
   }
}
