/*
 * Permission callback that finishes the given PermissionsActivity on any result, whatever the
 * request id or result value.
 */
package com.seldezo.sdk;

import com.seldezo.core.Permissions;

public final class PermissionRequestFinisher
	implements Permissions.PermissionCallback
{
	public final PermissionsActivity activity;
	public PermissionRequestFinisher(PermissionsActivity activity)
	{
		this.activity = activity;
	}
	public final void onPermissionResult(int requestId, int result)
	{
		activity.finish();
	}
};
