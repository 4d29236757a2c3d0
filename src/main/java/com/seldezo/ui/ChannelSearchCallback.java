/*
 * Receives the results of a channel search for FindChannelActivity and moves each follow-up onto
 * the UI thread. A success records the activity's search address as the last one searched and
 * posts a deferred list update. A failure can trigger a retry, first against the standard address
 * and then against an alternate server taken from the backup config. The resolver flag is cleared
 * before either retry is tried, so a later failure with the same holder falls through to the
 * dialog runnable.
 */
package com.seldezo.ui;

import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.ChannelSearch;
import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.LoginServerConnector;
import com.seldezo.core.ConnectionParams;
import com.seldezo.platform.DefaultServers;
import com.seldezo.platform.ImageUtils;

import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import app.session.StringUtils;

class ChannelSearchCallback
extends ChannelSearch {
    final FindChannelActivity activity;
    final BooleanHolder resolver;
    final BaseAccount account;
    final String address;

    ChannelSearchCallback(FindChannelActivity findChannelActivity, BooleanHolder booleanHolder, BaseAccount account2, String string2) {
        super();
        this.activity = findChannelActivity;
        this.resolver = booleanHolder;
        this.account = account2;
        this.address = string2;
    }

    @Override
    public void onChannelsReceived(ChannelSearch channelSearch, String string2, ObjectArrayList objectList2) {
        FindChannelActivity.lastSearchAddress = this.activity.searchAddress;
        SeldezoBaseApplication.getInstance().runOnUiThread(new DeferredListUpdate(this, channelSearch, objectList2), 0);
    }

    @Override
    public void onSearchFailed(ChannelSearch channelSearch, String string2) {
        // A null channelSearch on the activity means no search is current, so the failure is
        // dropped without showing anything.
        if (this.activity.channelSearch == null) {
            return;
        }
        // A retry is considered only for a failed or timed-out search while the resolver flag is
        // still set and this search's account matches the client's current account. Every other
        // case ends at the dialog below.
        if ((this.isFailed() || this.isTimedOut()) && this.resolver.isEnabled()) {
            BaseAccount account2 = this.account;
            if (account2.isSameAccount(SeldezoClientHelper.getClient().getAccount())) {
                this.resolver.setEnabled(false);
                String standardAddress = DefaultServers.findChannelsUrl(null, this.address, true, true, true, false, null);
                // If the failed address already uses the standard host, retrying it would only
                // repeat the failure, so the code asks for the alternate config instead.
                if (!StringUtils.sameHost(string2, standardAddress)) {
                    LogKt.logVerbose("(SEARCH) Retrying with standard address");
                    SeldezoBaseApplication.getInstance().runOnUiThread(new ChannelClearRunnable(this, standardAddress), 0);
                    return;
                }
                LogKt.logVerbose("(SEARCH) Requesting alternate config");
                ConnectionParams connectionParams = LoginServerConnector.getBackupServers(SeldezoClientHelper.getClient().getCurrentRoster(), null);
                if (connectionParams != null) {
                    LogKt.logWarning("(SEARCH) Received alternate config");
                    String alternateAddress = connectionParams.getServer();
                    // An empty alternate address, or one on the same host as the failed one, gives
                    // no new target, so control falls through to the dialog.
                    if (!ImageUtils.isEmpty(alternateAddress) && !StringUtils.sameHost(string2, alternateAddress)) {
                        LogKt.logVerbose("(SEARCH) Retrying with alternate address");
                        SeldezoBaseApplication seldezoBaseApplication = SeldezoBaseApplication.getInstance();
                        String string3 = this.address;
                        seldezoBaseApplication.runOnUiThread(new ChannelNameRunnable(this, alternateAddress, string3), 0);
                        return;
                    }
                } else {
                    LogKt.logWarning("(SEARCH) Failed to get alternate config");
                }
            }
        }
        SeldezoBaseApplication.getInstance().runOnUiThread(new ChannelDialogRunnable(this, channelSearch), 0);
    }
}
