/*
 * Runnable that shows a finished channel search's results in the activity. It drops them when the
 * activity has no dialog, is finishing, or has since started another search.
 */
package com.seldezo.ui;

import app.session.ObjectArrayList;
import com.seldezo.client.core.ChannelSearch;

public final class DeferredListUpdate implements Runnable {

    public final ChannelSearchCallback host;
    public final ChannelSearch expected;
    public final ObjectArrayList items;

    @Override
    public final void run() {
        final ChannelSearchCallback channelSearchCallback = this.host;
        final ChannelSearch expected = this.expected;
        final ObjectArrayList items = this.items;
        final ChannelSearchCallback channelSearchCallback2 = channelSearchCallback;
        if (channelSearchCallback2.activity.hasDialog() && !channelSearchCallback2.activity.isFinishing()) {
            final ChannelSearchCallback channelSearchCallback3;
            // The comparison is by reference, so results are shown only if the activity's current
            // search is the very object this update was created for; a replaced search's results
            // are discarded.
            if (expected != (channelSearchCallback3 = channelSearchCallback2).activity.channelSearch) {
                return;
            }
            channelSearchCallback3.activity.showChannels(items);
        }
    }

    public DeferredListUpdate(final ChannelSearchCallback host, final ChannelSearch expected, final ObjectArrayList items) {
        this.host = host;
        this.expected = expected;
        this.items = items;
    }
}
