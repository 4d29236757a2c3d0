/*
 * Forwards a click on a view to its hosting activity as a selection of one fixed menu item,
 * passing feature id 0.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;

public final class MenuItemClickListener implements View.OnClickListener {
    public final MenuItem menuItem;


    @Override
    public final void onClick(View view) {
        MenuItem item = this.menuItem;
        Context context = view.getContext();
        // Views whose context is not itself an Activity drop the click.
        if (context instanceof Activity) {
            ((Activity) context).onMenuItemSelected(0, item);
        }
    }

    
    public MenuItemClickListener(MenuItem item) {
        this.menuItem = item;
    }
}
