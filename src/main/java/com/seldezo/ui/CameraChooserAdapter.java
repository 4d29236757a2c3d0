/*
 * Menu dialog that lists camera apps given as ResolveInfo entries. Each row shows the app's label
 * and icon, and picking a row starts capture with that app's activity. Closing the menu without a
 * pick finishes the image-picking screen, and the cameraChosen flag tells onDismissed which case
 * happened.
 */
package com.seldezo.ui;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import java.util.List;

class CameraChooserAdapter extends MenuDialog {

    CameraChooserAdapter(ImagePickActivity activity, boolean hideOnSelect, boolean hideOnTouchOutside,
			List resolvers) {
		super(hideOnSelect, hideOnTouchOutside);
	    this.activity = activity;
		this.resolvers = resolvers;
	}

	final ImagePickActivity activity;
	final List resolvers;
	
	private boolean cameraChosen;
	
	@Override
	public void onItemSelected(View view, int pos) {
		// Positions outside the resolver list are ignored, so a stale tap does nothing.
		if (pos < 0 || pos >= resolvers.size())
			return;
		ResolveInfo f = (ResolveInfo)resolvers.get(pos);
		ActivityInfo info = f.activityInfo;
		if ((info == null) || ImageUtils.isEmpty(info.packageName)) {
    		AppGlobals.getCoreSettings().debug("(IMAGES) Failed to open camera chooser (missing package name)");
			return;
		}
		// The flag is set before dismiss() so that onDismissed, if it runs during the dismissal,
		// does not finish the activity.
		cameraChosen = true;
		activity.startCameraCapture(info.packageName, info.name);
		dismiss();
	}

	@Override
	public int getItemCount() {
		return resolvers.size();
	}

	@Override
	public void bindItem(View view, int pos) {
		if (pos < 0 || pos >= resolvers.size())
			return;

		ImageView icon = (ImageView)view.findViewById(R.id.info_icon);
		TextView nameText = (TextView)view.findViewById(R.id.name_text);

		CharSequence name = "";
		Drawable image = null;
		ResolveInfo f = (ResolveInfo)resolvers.get(pos);
		ActivityInfo info = f.activityInfo;
		if (info != null) {
			if (!ImageUtils.isEmpty(info.packageName)) {
				// Any failure in the package lookup leaves the name empty and the icon null.
				try {
					PackageManager pm = activity.getPackageManager();
					ApplicationInfo ai = pm.getApplicationInfo(info.packageName, 0);
					name = pm.getApplicationLabel(ai);
					image = pm.getApplicationIcon(info.packageName);
				}
				catch (Throwable ignored) {
				}
			}
			// With no app label, the row falls back to the activity's class name, or stays empty
			// when activityInfo is null.
			if (ImageUtils.isEmpty(name))
				name = info.name;
		}

		nameText.setText(name);
		icon.setImageDrawable(image);
	}

	@Override
	public void onDismissed() {
		// The activity is finished only when this menu is still its active menu, the activity is
		// resumed and no camera was picked.
		if ((activity.activeMenu == this) && activity.isResumed() && !cameraChosen) {
    		AppGlobals.getCoreSettings().error("(IMAGES) Finish #13");
            activity.finish();
		}
	}
}
