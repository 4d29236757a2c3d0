/*
 * Runs when a user lookup finishes. It dismisses the add-user activity's dialogs and finishes it,
 * reports the number of added users to the client core when a name is present, and sends
 * invitations for both lists with the search text and the SEARCH_USER channel source.
 */
package com.seldezo.ui;

import app.session.ObjectArrayList;
import app.text.TextBuilders;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.analytics.AnalyticsEvent;
import com.seldezo.platform.ImageUtils;

public final class AddUserRunnable implements Runnable {
	@Override
	public final void run() {
		listener.activity.dismissDialogs();
		listener.activity.finish();
		// The reference is still used after finish(), as the context for sendInvitations.
		AddUserActivity activity = listener.activity;
		if (!ImageUtils.isEmpty(name)) {
			// A null list counts as zero. For example, listA null and listB holding 3 entries
			// gives 3.
			int count = (listA == null ? 0 : listA.size()) + (listB != null ? listB.size() : 0);
			ClientCore core = TextBuilders.getAppCore();
			core.runWhenReady(() -> core.reportAddedUsers(name, count));
		}
		Clickify.sendInvitations(activity, searchText, listA, listB, AnalyticsEvent.ChannelSource.SEARCH_USER);
	}

	public AddUserRunnable(AddUserLookupListener listener, String name, ObjectArrayList listA, ObjectArrayList listB, String searchText) {
		this.listener = listener;
		this.name = name;
		this.listA = listA;
		this.listB = listB;
		this.searchText = searchText;
	}

	public final ObjectArrayList listB;
	public final ObjectArrayList listA;
	public final AddUserLookupListener listener;
	public final String name;
	public final String searchText;
}
