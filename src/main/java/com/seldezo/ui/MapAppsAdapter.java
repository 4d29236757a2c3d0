/*
 * Lists activities that can show a map location, with each app's label and icon, and opens the
 * chosen one at the picker activity's coordinates. A selection builds an explicit view intent,
 * closes the menu and finishes the picker. Dismissing the menu without a launch also finishes the
 * picker, but only while the picker is resumed and this adapter is still its current menu. The
 * launched flag links these two paths.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.platform.ImageUtils;

import java.util.List;

class MapAppsAdapter extends ContextMenu {
    /**
     * Set as soon as a launch is attempted, even if it then throws, so onDismissed does not finish
     * the activity a second time.
     */
    private boolean launched;
    final PickMapActivity activity;
    final List items;

    MapAppsAdapter(PickMapActivity context, boolean showTitle, boolean showIcons, List items) {
        super(showTitle, showIcons);
        this.activity = context;
        this.items = items;
    }
    
    @Override
    public void onItemSelected(View view, int position) {
        // Out-of-range positions, and entries without an activity or package name, do nothing and
        // leave the menu open.
        if (position < 0 || position >= this.items.size()) {
            return;
        }

        ActivityInfo ai = ((ResolveInfo)this.items.get(position)).activityInfo;
        if (ai != null && !ImageUtils.isEmpty(ai.packageName)) {
            Intent intent = new Intent();
            try {
                this.launched = true;
                intent.setClassName(ai.packageName, ai.name);
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Web activities get a maps URL built from the picker's latitude and longitude.
                // Geo handlers get the picker's geo URI. Any other activity is started with no
                // data.
                if (PickMapActivity.isWebActivity(this.activity, ai)) {
                    intent.setData(Uri.parse(ListViews.buildMapsUrl(this.activity.latitude, this.activity.longitude)));
                } else if (PickMapActivity.isGeoActivity(this.activity, ai)) {
                    intent.setData(this.activity.geoUri());
                }
                // Any failure to start is swallowed, and the menu is still dismissed and the
                // picker finished below.
                this.activity.startActivityForResult(intent, 36);
            } catch (Throwable ignored) {
            }
            this.dismissAndClear();
            this.activity.finish();
        }
    }
    
    @Override
    public int getItemCount() {
        return this.items.size();
    }
    
    @Override
    public void bindItem(View view, int index) {
        if (index < 0 || index >= this.items.size()) {
            return;
        }
        ImageView iconView = (ImageView)view.findViewById(R.id.info_icon);
        TextView textView = (TextView)view.findViewById(R.id.name_text);
        Drawable icon = null;
        CharSequence name = "";
        ActivityInfo ai = ((ResolveInfo)this.items.get(index)).activityInfo;
        if (ai != null) {
            if (!ImageUtils.isEmpty(ai.packageName)) {
                try {
                    PackageManager pm = this.activity.getPackageManager();
                    name = pm.getApplicationLabel(pm.getApplicationInfo(ai.packageName, 0));
                    icon = pm.getApplicationIcon(ai.packageName);
                } catch (Throwable ignored) {
                }
            }
            // When the label cannot be read or is empty, the activity's class name is shown
            // instead, and in that failure case the icon stays null.
            if (ImageUtils.isEmpty(name)) {
                name = ai.name;
            }
        }
        textView.setText(name);
        iconView.setImageDrawable(icon);
    }
    
    @Override
    public void onDismissed() {
        // Because a selection sets launched first, this branch only acts on a dismiss that did not
        // follow a launch attempt.
        if (this.activity.menu == this &&
                this.activity.isResumed() &&
                !this.launched) {
            this.activity.finish();
        }
    }
}
