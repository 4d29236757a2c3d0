/*
 * Background task that filters a channel's blocked or voice user list by a name prefix and sends
 * the matches to the admin list activity's handler as message 3. It reads the channel through the
 * client core. It finishes the activity when the channel is gone, and it asks for channel info
 * when the lists are not yet available.
 */
package com.seldezo.ui;

import app.roster.ChannelWithSettings;
import app.device.BackgroundTask;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;

/** @noinspection rawtypes, unchecked */
@SuppressWarnings({"rawtypes", "unchecked"})
class ChannelAdminUserFilterTask extends BackgroundTask {

    final ChannelAdminUserListActivity activity;
    final String filter;

    ChannelAdminUserFilterTask(ChannelAdminUserListActivity activity, String name, String filter) {
        super(name);
        this.activity = activity;
        this.filter = filter;
    }

    @Override
    protected void doWork() {
        SeldezoBaseApplication.getInstance().getClass();
        ClientCore c = SeldezoClientHelper.getClient();
        ChannelWithSettings channel2 = c.getContacts().getChannel(activity.channelName);
        if (channel2 == null) {
            // A missing channel posts a FinishRunnable with zero delay, and no list is sent.
            SeldezoBaseApplication.getInstance().postDelayed(new FinishRunnable(this), 0);
            return;
        }

        // Save the search query
        activity.searchQuery = (filter == null) ? "" : filter;

        // Without extra flag two no list is sent at all; channel info is requested only when state
        // flag two is also unset.
        if (!channel2.hasExtraFlagTwo()) {
            if (!channel2.hasStateFlagTwo()) {
                SeldezoBaseApplication.getInstance().getClass();
                SeldezoClientHelper.getClient().requestChannelInfo(activity.channelName);
            }
            return;
        }

        ArrayList<Object> searchResults = new ButtonList();

        ObjectArrayList users = null;
        // Any list type other than 3 or 4 leaves users null, and the empty result is still sent.
        if (activity.listType == 4) {
            // List blocked users
            users = channel2.getBlockedList();
        } else if (activity.listType == 3) {
            // List voice users
            users = channel2.getVoiceList();
        } else {
            users = null;
        }

        if (users != null) {
            // Holds the list's monitor while iterating, so size and get see one consistent list as
            // long as writers lock the same object.
            synchronized (users) {
                for (int i = 0; i < users.size(); i++) {
                    Object item = users.get(i);
                    String user = item instanceof String ? (String) item : null;
                    // Keeps non-empty String entries that start with the filter, ignoring case; a
                    // null or empty filter keeps all of them. Example: filter "al" keeps "Alice"
                    // but not "Sal".
                    if (!ImageUtils.isEmpty(user)
                            && (ImageUtils.isEmpty(filter) || StringUtils.indexOfIgnoreCase(user, filter) == 0)) {
                        searchResults.add(user);
                    }
                }
            }
        }

        // Update the list
        activity.handler.sendMessage(activity.handler.obtainMessage(3, searchResults));
    }
}
