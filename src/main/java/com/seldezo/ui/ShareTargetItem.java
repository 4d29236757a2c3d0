/*
 * Share menu for a profile. It lists targetCount rows, where the row at copyIndex copies share
 * text to the clipboard and the others start the activities held in targets. Positions map to
 * targets by skipping the copy row, so a position after copyIndex uses the entry one lower; for
 * example, with copyIndex 0, position 3 opens targets entry 2. bindItem fills each row with an app
 * icon and label, and onItemSelected acts on the chosen row.
 */
package com.seldezo.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.LogKt;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.text2.Strings;

import java.util.List;

class ShareTargetItem extends MenuDialog {

    /**
     * targets holds Pair values of ActivityInfo and Intent, and the unchecked casts in both
     * methods rely on that.
     */
    ShareTargetItem(ProfileActivity activity, boolean singleChoice, boolean dismiss, int targetCount, int copyIndex, String text, List targets) {
        super(singleChoice, dismiss);
        this.activity = activity;
        this.targetCount = targetCount;
        this.copyIndex = copyIndex;
        this.shareText = text;
        this.targets = targets;
    }

    final ProfileActivity activity;
    final int targetCount;
    final int copyIndex;
    final String shareText;
    final List targets;

    @Override
    public int getItemCount() {
        return targetCount;
    }

    @Override
    public void bindItem(View view, int index) {
        if ((index < 0) || (index > targetCount)) {
            return;
        }
        Strings strings = AppGlobals.getNetworkFactory();
        ImageView icon = (ImageView)view.findViewById(R.id.info_icon);
        TextView label = (TextView)view.findViewById(R.id.name_text);
        PackageManager pm = activity.getPackageManager();
        CharSequence s;
        // The copy row shows this app's own icon, or none if the lookup fails, with a fixed copy
        // label.
        if (index == copyIndex) {
            Drawable d;
            try {
                d = pm.getApplicationIcon(activity.getPackageName());
            } catch (PackageManager.NameNotFoundException ex) {
                d = null;
            }
            icon.setImageDrawable(d);
            label.setText(strings.getString("menu_channel_share_copy"));
            return;
        }
        if (copyIndex < index) {
            index--;
        }
        Pair<ActivityInfo, Intent> t = (Pair<ActivityInfo, Intent>)targets.get(index);
        s = "";
        Drawable d = null;
        ActivityInfo info = t.first;
        // Label and icon come from the target's package. Any failure in that lookup is swallowed,
        // which leaves the icon empty and falls back to info.name as the label, and a null
        // ActivityInfo gives an empty label and no icon.
        if (info != null) {
            if (!ImageUtils.isEmpty(info.packageName)) {
                try {
                    android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(info.packageName, 0);
                    s = pm.getApplicationLabel(ai);
                    d = pm.getApplicationIcon(info.packageName);
                } catch (Throwable ignored) {
                }
            }
            if (ImageUtils.isEmpty(s)) {
                s = info.name;
            }

        }
        label.setText(s);
        icon.setImageDrawable(d);
    }

    @Override
    public void onItemSelected(View view, int choice) {
        if ((choice < 0) || (choice > targetCount)) {
            return;
        }
        if (choice == copyIndex) {
            ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                // The copied text is built by Clickify.getShareText from the stored share text and
                // the profile name, with a null name replaced by an empty string.
                String message = shareText;
                String name = activity.profile.getName();
                if (name == null) {
                    name = "";
                }
                cm.setPrimaryClip(ClipData.newPlainText(null, Clickify.getShareText(message, name)));
                Strings strings = AppGlobals.getNetworkFactory();
                activity.showToast(strings.getString("toast_channel_share_copied"));
            } else {
                AppGlobals.getCoreSettings().logWarning("(SHARE) Filed to copy text (null clipboard manager)");
                Strings strings = AppGlobals.getNetworkFactory();
                activity.showToast(strings.getString("error_unknown"));
            }
            // The menu is dismissed after the copy row whether or not a clipboard was available.
            dismissAndClear();
            return;
        }
        // If starting the target throws, for example when no activity handles its intent, a toast
        // and a warning follow and the menu stays open, since dismissAndClear is skipped.
        try {
            if (copyIndex < choice) {
                choice--;
            }
            Pair<ActivityInfo, Intent> t = (Pair<ActivityInfo, Intent>)targets.get(choice);
            activity.startActivity(t.second);
            dismissAndClear();
        } catch (Throwable ex) {
            Strings strings = AppGlobals.getNetworkFactory();
            activity.showToast(strings.getString("share_channel_error"));
            LogKt.logWarning("(SHARE) Failed to share using the custom selector");
        }
    }
}
