package com.seldezo.ui;

import com.seldezo.core.Permissions;
import com.seldezo.platform.AppGlobals;

public final class ImagePickDismissListener implements ImagePickActivity.DismissListener
{
	public ImagePickDismissListener(ImagePickActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDismiss()
	{
		// The picker finishes if storage access is still missing when the
		// dialog closes.
		if (!Permissions.hasStoragePermission())
		{
			AppGlobals.getLogger().log("(IMAGES) Finish #2");
			activity.finish();
		}
	}

	public final ImagePickActivity activity;
}
