/*
 * Forwards long clicks on user list rows to the activity's item menu, passing the row id cast to
 * int, and returns true to consume every long click.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class UserListLongClickListener implements AdapterView.OnItemLongClickListener {
   public final UserListActivity userList;

   @Override
   public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
      this.userList.showItemMenu((int)id);
      return true;
   }

   public UserListLongClickListener(UserListActivity userList) {
      this.userList = userList;
   }
}
