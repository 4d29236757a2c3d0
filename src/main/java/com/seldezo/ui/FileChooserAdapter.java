/*
 * Menu of apps that can handle a file-pick intent for FilePickActivity. Each row shows the label
 * and icon of the app behind one ResolveInfo in the list. Choosing a row launches a copy of the
 * intent aimed at that activity, with request code 36. Dismissing the menu finishes the activity
 * only when this menu is still its chooserDialog and the activity is resumed.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.LogKt;
import com.seldezo.platform.ImageUtils;

import app.text.TextBuilders;

import java.util.List;

class FileChooserAdapter
extends ContextMenu {
    final FilePickActivity activity;
    final List items;
    final Intent intent;

    FileChooserAdapter(FilePickActivity activity, boolean dismissOnSelect, boolean canceledOnTouchOutside, List list, Intent intent) {
        super(dismissOnSelect, canceledOnTouchOutside);
        this.activity = activity;
        this.items = list;
        this.intent = intent;
    }

    @Override
    public void bindItem(View view, int position) {
        // Positions outside the list are ignored, leaving the row's views as they were.
        if (position >= 0 && position < this.items.size()) {
            ImageView imageView = view.findViewById(R.id.info_icon);
            TextView textView = view.findViewById(R.id.name_text);
            CharSequence label = "";
            Drawable drawable = null;
            ActivityInfo activityInfo = ((ResolveInfo)this.items.get(position)).activityInfo;
            if (activityInfo != null && !ImageUtils.isEmpty(activityInfo.packageName)) {
                // Any lookup failure, such as a package that is no longer installed, is caught.
                // The row then gets the empty label and a null icon instead of stale values from
                // earlier use.
                try {
                    PackageManager packageManager = this.activity.getPackageManager();
                    label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(activityInfo.packageName, 0));
                    drawable = packageManager.getApplicationIcon(activityInfo.packageName);
                }
                catch (Throwable throwable) {
                }
            }
            textView.setText(label);
            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onDismissed() {
        FilePickActivity filePickActivity = this.activity;
        // This check stops a menu that has been replaced, or one dismissed while the activity is
        // not resumed, from closing the activity.
        if (filePickActivity.chooserDialog == this && filePickActivity.isResumed()) {
            this.activity.finish();
        }
    }

    @Override
    public void onItemSelected(View view, int position) {
        if (position >= 0 && position < this.items.size()) {
            ActivityInfo activityInfo = ((ResolveInfo)this.items.get(position)).activityInfo;
            if (activityInfo != null && !ImageUtils.isEmpty(activityInfo.packageName)) {
                // The intent is copied, so the template in this.intent never gets a component set
                // and can serve every row.
                Intent intent = new Intent(this.intent);
                try {
                    intent.setClassName(activityInfo.packageName, activityInfo.name);
                    // Returning here skips the missing-package warning below. A launch failure
                    // logs the package name instead.
                    this.activity.startActivityForResult(intent, 36);
                    return;
                }
                catch (Throwable throwable) {
                    LogKt.logWarning(TextBuilders.newBuilderWith("(BROWSE) Failed to open a file chooser (").append(activityInfo.packageName).append(")").toString());
                    return;
                }
            }
            LogKt.logWarning("(BROWSE) Failed to open a file chooser (missing package name)");
        }
    }
}
