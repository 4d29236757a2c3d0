/*
 * Runnable that updates a mesh user profile screen after a profile change, choosing its steps by
 * kind.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

public final class MeshProfileRunnable implements Runnable
{
	public MeshProfileRunnable(int kind, Object profile)
	{
		this.kind = kind;
		this.profile = profile;
	}
	
	/**
	 * The runnable implementation
	 */
	@Override
	public void run()
	{
		// kind 0 clears the pending image removal flag, then refreshes the toolbar, menu and info
		// rows; kind 1 refreshes them and shows the update-failed toast. Any other kind reaches
		// throw null, which throws a NullPointerException.
		switch (kind)
		{
			case 0:
			{
				// profile must be a MeshUserProfileActivity for both kinds, or the cast throws
				// ClassCastException.
				MeshUserProfileActivity p = (MeshUserProfileActivity)profile;
				UserProfileHelper h = p.getHelper();
				h.setImageRemovalPending(false);
				p.setToolbarCancel(false);
				p.refreshMenu();
				p.refreshInfoRows();
				break;
			}
			case 1:
			{
				MeshUserProfileActivity p = (MeshUserProfileActivity)profile;
				p.setToolbarCancel(false);
				p.refreshMenu();
				p.refreshInfoRows();
	        	p.showToast(AppGlobals.getNetworkFactory().getString("toast_profile_update_failed"));
				break;
			}
			default:
				throw null;
		}
	}
	
	public final int kind;
	public final Object profile;
}
