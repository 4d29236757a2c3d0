/*
 * Shows a contact's reputation points, ranks and chart, globally and, when a channel name is
 * given, inside that channel. onCreate binds the views and shows the title from the intent's "rep"
 * value. It then clears every number to a loading state and, if the client is signed in or signing
 * in, asks for global reputation. onGlobalReputation stores the global figures and then either
 * chains a channel request, stops with a RankState that explains the missing data, or binds the
 * rows and starts the chart download. onChannelReputation finishes the channel path the same way.
 * Every path ends in layoutGraph, which decides what is visible from isLoading, rankState,
 * lastBounds and whether a chart bitmap exists.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.Logger;
import com.seldezo.client.core.UserReputationRequest;
import com.seldezo.core.cache.DrawableSource;
import com.seldezo.core.cache.IconNode;
import com.seldezo.platform.App;
import com.seldezo.platform.BitmapHolder;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TimerManager;

import app.expiry.Callback;
import app.expiry.HttpRequestClient;
import app.expiry.Link;
import app.text2.Strings;
import app.text.TextBuilders;

import java.text.NumberFormat;

public class ReputationActivity extends SeldezoActivity {

    /**
     * NONE shows the scroll view with any data; NO_RANK and NOT_SIGNED_IN hide it and show the
     * status text instead.
     */
    private enum RankState { NONE, NO_RANK, NOT_SIGNED_IN }

    /**
     * Cleared to null in onDestroy, so the loading code stops at its null check after the screen
     * is gone.
     */
    ProfileImageView graphView;

    private TextView statusView;

    private View alltimeGlobalRepView;
    private View sixMonthsGlobalRepView;
    private View alltimeGlobalRankView;
    private View sixMonthsGlobalRankView;
    private View allTimeChannelRepView;
    private View sixMonthsChannelRepView;

    private String contactName;
    private String channelName;
    private int allTimeGlobalRep;
    private int sixMonthsGlobalRep;
    private int allTimeChannelRep;
    private int sixMonthsChannelRep;
    /**
     * True from onCreate until a request path ends; while it is set, layoutGraph keeps the content
     * hidden and the toolbar shows its cancel state.
     */
    boolean isLoading;

    private View contentView;
    private ScrollViewEx scrollView;

    private View allTimeChannelRankView;
    private View sixMonthsChannelRankView;

    /**
     * A rank of zero or below means the user has no rank in that period, and its row pair is
     * hidden.
     */
    private int allTimeGlobalRank;
    private int sixMonthsGlobalRank;
    private int allTimeChannelRank;
    private int sixMonthsChannelRank;

    /**
     * Stays null until the first size event, and until then layoutGraph keeps every part hidden.
     */
    private Rect lastBounds;

    private RankState rankState = RankState.NONE;

    private void loadGraph(String chart) {
        // When hasDialog() is false, nothing is downloaded.
        if (!hasDialog()) {
            return;
        }

        if (graphView == null) {
            return;
        }

        // With no chart, loading ends without tiles, so layoutGraph finds no bitmap and hides the
        // graph while showing the ranks.
        if (ImageUtils.isEmpty(chart)) {
            isLoading = false;
            graphView.clearTiles();
            setToolbarCancel(isLoading);
            updateStatusText();
            layoutGraph();
            return;
        }

        // Download the chart from the server
        HttpRequestClient request = new HttpRequestClient();
        // The second reference to the same request lets both callbacks detach their listener once
        // they finish.
        Link link = request;
        Callback listener = new ReputationLoader(this) {
            @Override
            public void onSuccess(Link connection, byte[][] data) {
                // Clearing the listener on either outcome drops the request's reference to this
                // callback.
                link.setListener(null);

                if (!hasDialog()) {
                    return;
                }

                // Only a decoded bitmap is posted to the UI. A decode failure goes through
                // onError, so logging and the refresh follow one path.
                final BitmapHolder bh = new BitmapHolder(data);
                // The holder is built from the received data, and a null result from get() goes
                // through onError instead.
                if (bh.get() != null) {
                    // The decoded holder is handed to ReputationChartRunnable through the
                    // application's submitDelayed with zero delay.
                    SeldezoBaseApplication.getInstance().submitDelayed(new ReputationChartRunnable(this, bh), 0);
                } else {
                    onError(connection, 0, "can't decode data");
                }
            }

            @Override
            public void onError(Link connection, int code, String error) {
                link.setListener(null);
                Logger.w("(REP) Failed to get reputation chart (" + code + ", " + error + ")");
                if (hasDialog()) {
                    // The refresh runnable is queued only while hasDialog() holds.
                    SeldezoBaseApplication.getInstance().submitDelayed(new ReputationRefreshRunnable(this), 0);
                }
            }
        };

        TimerManager.getInstance().setStatus("send invitations");
        // The listener is attached before the request is sent.
        request.setListener(listener);
        request.sendControl(chart, null, true, true, null);
    }

    void updateRankViews() {
        // Each row pair is shown only when its rank is positive, even if its points are nonzero.
        // For example, all-time global rank 0 and six-month rank 12 show only the six-month global
        // pair.
        bindRankRow(alltimeGlobalRepView, alltimeGlobalRankView, allTimeGlobalRep, allTimeGlobalRank);
        bindRankRow(sixMonthsGlobalRepView, sixMonthsGlobalRankView, sixMonthsGlobalRep, sixMonthsGlobalRank);
        bindRankRow(allTimeChannelRepView, allTimeChannelRankView, allTimeChannelRep, allTimeChannelRank);
        bindRankRow(sixMonthsChannelRepView, sixMonthsChannelRankView, sixMonthsChannelRep, sixMonthsChannelRank);
        // The "rep" and "rank" headers are hidden when all four ranks are zero or below.
        findViewById(R.id.rep).setVisibility(allTimeGlobalRank > 0 || sixMonthsGlobalRank > 0 || allTimeChannelRank > 0 || sixMonthsChannelRank > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank).setVisibility(allTimeGlobalRank > 0 || sixMonthsGlobalRank > 0 || allTimeChannelRank > 0 || sixMonthsChannelRank > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindRankRow(View repView, View rankView, int rep, int rank) {
        repView.setVisibility(rank > 0 ? View.VISIBLE : View.GONE);
        rankView.setVisibility(rank > 0 ? View.VISIBLE : View.GONE);
        if (rank > 0) {
            ((TextView)repView.findViewById(R.id.value)).setText(NumberFormat.getInstance().format(rep));
            ((TextView)rankView.findViewById(R.id.value)).setText(App.getNetworkFactory().getString("rep_rank_value").replace("%rank%", NumberFormat.getInstance().format(rank)));
        }
    }

    final void updateStatusText() {
        if (statusView != null) {
            Strings strings = App.getNetworkFactory();
            String statusText;
            // Both failure states show the same "not available" text, and NONE clears it.
            switch (rankState) {
                case NONE:
                    statusText = "";
                    break;

                case NO_RANK:
                case NOT_SIGNED_IN:
                    statusText = strings.getString("rep_not_available");
                    break;

                default:
                    statusText = "";
                    break;
            }

            statusView.setText(statusText);
        }
    }

    /**
     * This only syncs the toolbar cancel state with isLoading; the chart is not requested again.
     */
    static void reloadGraph(ReputationActivity reputationActivity) {
        reputationActivity.setToolbarCancel(reputationActivity.isLoading);
    }

    /**
     * Sizes the chart to fit and sets the visibility of the graph, scroll view, status text and
     * content.
     */
    final void layoutGraph() {
        if (!hasDialog()) {
            return;
        }

        if (contentView == null) {
            return;
        }

        boolean hasBitmap = false;
        if (lastBounds != null) {
            ViewGroup.LayoutParams layoutParams;
            layoutParams = graphView.getLayoutParams();
            // Only a BitmapDrawable with a positive intrinsic size counts as a chart, and anything
            // else leaves hasBitmap false.
            IconNode graphTile = graphView.findTile(null);
            if (layoutParams != null && graphTile != null) {
                DrawableSource drawableRef = graphTile.getDescriptor();
                if (drawableRef != null) {
                    Drawable d = drawableRef.get();
                    if (d instanceof BitmapDrawable) {
                        int bitmapWidth = d.getIntrinsicWidth();
                        int bitmapHeight = d.getIntrinsicHeight();
                        if (bitmapWidth > 0 && bitmapHeight > 0) {
                            hasBitmap = true;
                            int largeProfilePictureSize = ListViews.getDimensionPixelSize(R.dimen.profile_picture_size);
                            int maxGraphWidth = Math.min(contentView.getWidth(), largeProfilePictureSize);
                            int maxGraphHeight = Math.min(contentView.getHeight(), largeProfilePictureSize);
                            // The scale fits both sides in a box capped at the profile picture
                            // size. For example, a 600x400 chart, a 1080x1500 content view and a
                            // 300 px cap give s = min(300/600, 300/400) = 0.5, so the graph is
                            // 300x200.
                            double s = Math.min(maxGraphWidth / ((double)bitmapWidth), maxGraphHeight / ((double)bitmapHeight));
                            // Adding 0.1 before truncation keeps a product such as 299.9999 from
                            // becoming 299.
                            layoutParams.width = (int)(bitmapWidth * s + 0.1);
                            layoutParams.height = (int)(bitmapHeight * s + 0.1);
                            graphView.requestLayout();
                        }
                    }
                }
            }
            if (!isLoading) {
                scrollView.requestLayout();
            }
        }

        graphView.setVisibility((lastBounds != null && !isLoading && hasBitmap)
                ? View.VISIBLE
                : View.GONE);
        // The scroll view and status text show in turn: the rows appear for NONE, and the message
        // appears for either failure state.
        scrollView.setVisibility((lastBounds != null && !isLoading && rankState == RankState.NONE)
                ? View.VISIBLE
                : View.INVISIBLE);
        statusView.setVisibility((lastBounds != null && !isLoading && rankState != RankState.NONE)
                ? View.VISIBLE
                : View.INVISIBLE);
        contentView.setVisibility((lastBounds != null && !isLoading)
                ? View.VISIBLE
                : View.INVISIBLE);
    }

    public void onGlobalReputation(UserReputationRequest user) {
        if (!hasDialog()) {
            return;
        }
        if (contentView == null) {
            return;
        }
        // All four global values are stored even when the lookup failed, in which case they are
        // logged but still used.
        this.allTimeGlobalRep = user.getRep();
        this.allTimeGlobalRank = user.getRank();
        this.sixMonthsGlobalRep = user.getRep6m();
        this.sixMonthsGlobalRank = user.getRank6m();
        if (!user.isFound()) {
            Logger.w(TextBuilders.newBuilderWith("(REP) Failed to obtain global reputation data for ").append(this.contactName).append(" (").append(user.getError()).append(")").toString());
        }
        // With a channel, the global figures alone do not decide the outcome: a channel request
        // follows when signed in, and otherwise the screen stops with NOT_SIGNED_IN.
        if (this.channelName != null) {
            ClientCore client = TextBuilders.getAppCore();
            if (client.isSignedIn() || client.isSigningIn()) {
                final UserReputationRequest channelReputation = new UserReputationRequest(client, this.contactName, this.channelName, true);
                // The callback is passed the same request object, so the handler reads the
                // finished channel figures from it.
                channelReputation.execute(SeldezoBaseApplication.getInstance(), () -> onChannelReputation(channelReputation));
                return;
            }
            this.isLoading = false;
            this.rankState = RankState.NOT_SIGNED_IN;
            setToolbarCancel(false);
            updateStatusText();
            layoutGraph();
        } else if (this.allTimeGlobalRank <= 0 && this.sixMonthsGlobalRank <= 0) {
            this.isLoading = false;
            this.rankState = RankState.NO_RANK;
            setToolbarCancel(false);
            updateStatusText();
            layoutGraph();
        } else {
            updateRankViews();
            // Here the chart comes from the global response; on the channel path
            // onChannelReputation loads the channel chart.
            loadGraph(user.getChart());
        }
    }

    @Override
    protected void onStartupComplete() {
        Strings strings = App.getNetworkFactory();
        CharSequence title;
        // This runs from onCreate before the figures are reset, so this value is the intent's
        // "rep" extra; a nonzero value puts the rating into the title.
        if (this.allTimeGlobalRep != 0) {
            title = ListViews.formatRating(this, this.contactName, this.allTimeGlobalRep, 0);
        } else {
            title = this.contactName;
        }
        setTitle(title);
        updateRankViews();
        updateStatusText();
        TextView tv = findViewById(R.id.rep);
        tv.setText(strings.getString("rep_rep"));
        tv = findViewById(R.id.rank);
        tv.setText(strings.getString("rep_rank"));
        tv = alltimeGlobalRepView.findViewById(R.id.label);
        tv.setText(strings.getString("rep_all_time_global"));
        tv = alltimeGlobalRankView.findViewById(R.id.label);
        tv.setText(strings.getString("rep_all_time_global"));
        tv = sixMonthsGlobalRepView.findViewById(R.id.label);
        tv.setText(strings.getString("rep_six_months_global"));
        tv = sixMonthsGlobalRankView.findViewById(R.id.label);
        tv.setText(strings.getString("rep_six_months_global"));
        // Channel labels are set only when a channel name exists; without one, the channel ranks
        // stay zero and those rows stay hidden.
        if (this.channelName != null) {
            tv = allTimeChannelRepView.findViewById(R.id.label);
            tv.setText(strings.getString("rep_all_time_channel").replace("%channel%", this.channelName));
            tv = allTimeChannelRankView.findViewById(R.id.label);
            tv.setText(strings.getString("rep_all_time_channel").replace("%channel%", this.channelName));
            tv = sixMonthsChannelRepView.findViewById(R.id.label);
            tv.setText(strings.getString("rep_six_months_channel").replace("%channel%", this.channelName));
            tv = sixMonthsChannelRankView.findViewById(R.id.label);
            tv.setText(strings.getString("rep_six_months_channel").replace("%channel%", this.channelName));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to inflate the layout is logged and closes the screen before any field is
        // used.
        try {
            setContentView(R.layout.activity_reputation);
        } catch (Throwable e) {
            Logger.e("Can't start reputation activity", e);
            finish();
            return;
        }
        Intent intent = getIntent();
        this.contactName = intent.getStringExtra("contact_name");
        if (ImageUtils.isEmpty(this.contactName)) {
            finish();
            return;
        }
        this.channelName = intent.getStringExtra("channel_name");
        // An empty channel name is treated like a missing one, so no channel request is made.
        if (this.channelName != null && this.channelName.length() == 0) {
            this.channelName = null;
        }
        this.allTimeGlobalRep = intent.getIntExtra("rep", 0);
        this.contentView = findViewById(R.id.flipper);
        this.statusView = (TextView) this.contentView.findViewById(R.id.status);
        this.scrollView = (ScrollViewEx) this.contentView.findViewById(R.id.scroll);
        this.alltimeGlobalRepView = findViewById(R.id.rep_all_time_global);
        this.sixMonthsGlobalRepView = findViewById(R.id.rep_six_months_global);
        this.alltimeGlobalRankView = findViewById(R.id.rank_all_time_global);
        this.sixMonthsGlobalRankView = findViewById(R.id.rank_six_months_global);
        this.allTimeChannelRepView = findViewById(R.id.rep_all_time_channel);
        this.sixMonthsChannelRepView = findViewById(R.id.rep_six_months_channel);
        this.allTimeChannelRankView = findViewById(R.id.rank_all_time_channel);
        this.sixMonthsChannelRankView = findViewById(R.id.rank_six_months_channel);
        this.graphView = (ProfileImageView) this.scrollView.findViewById(R.id.graph);
        this.scrollView.setVisibility(View.INVISIBLE);
        // The same pattern as the QR screen: only a changed screen rectangle hides the content and
        // posts a new layoutGraph pass.
        this.scrollView.setEvents((w, h) -> {
            Rect rect = getScreenRect();
            if (rect.equals(lastBounds)) {
                return;
            }
            lastBounds = rect;
            scrollView.setVisibility(View.INVISIBLE);
            scrollView.post(() -> layoutGraph());
        });
        // Called while allTimeGlobalRep still holds the intent value, so the title can show it
        // before the reset below.
        onStartupComplete();
        // The loading state: every figure is zeroed, the graph is cleared and all rows are hidden
        // until a response arrives.
        this.isLoading = true;
        this.allTimeGlobalRep = 0;
        this.allTimeGlobalRank = 0;
        this.sixMonthsGlobalRep = 0;
        this.sixMonthsGlobalRank = 0;
        this.allTimeChannelRep = 0;
        this.allTimeChannelRank = 0;
        this.sixMonthsChannelRep = 0;
        this.sixMonthsChannelRank = 0;
        this.rankState = RankState.NONE;
        this.graphView.setOnlyTileIcon(null, null);
        updateRankViews();
        setToolbarCancel(this.isLoading);
        updateStatusText();
        layoutGraph();
        ClientCore client = TextBuilders.getAppCore();
        if (client.isSignedIn() || client.isSigningIn()) {
            UserReputationRequest reputation = new UserReputationRequest(client, this.contactName, null, this.channelName == null);
            // The response handler receives the same request object it was started with.
            reputation.execute(SeldezoBaseApplication.getInstance(), () -> onGlobalReputation(reputation));
            return;
        }
        // When the user is not signed in, no request is made and the screen shows the "not
        // available" text at once.
        this.isLoading = false;
        this.rankState = RankState.NOT_SIGNED_IN;
        setToolbarCancel(false);
        updateStatusText();
        layoutGraph();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling these references makes later callbacks stop at their null checks, and removing
        // the size listener stops further layout passes.
        if (this.graphView != null) {
            this.graphView.clearTiles();
            this.graphView = null;
        }
        if (this.scrollView != null) {
            this.scrollView.setEvents(null);
            this.scrollView = null;
        }
        this.contentView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The channel name is passed even when it is null, as it is for screens without a channel.
        Analytics.getInstance().trackScreen("/Reputation", this.channelName);
    }

    public void onChannelReputation(UserReputationRequest user) {
        if (hasDialog()) {
            if (this.contentView != null) {
                if (!user.isFound()) {
                    Logger.w(TextBuilders.newBuilderWith("(REP) Failed to obtain channel reputation data for ").append(this.contactName).append(" in ").append(this.channelName).append(" (").append(user.getError()).append(")").toString());
                }
                this.allTimeChannelRep = user.getRep();
                this.allTimeChannelRank = user.getRank();
                this.sixMonthsChannelRep = user.getRep6m();
                this.sixMonthsChannelRank = user.getRank6m();
                updateRankViews();
                // With no channel rank, loading ends without a chart. NO_RANK is set only when the
                // global ranks are also missing; otherwise the state stays NONE and the global
                // rows remain visible.
                if (this.allTimeChannelRank <= 0 && this.sixMonthsChannelRank <= 0) {
                    this.isLoading = false;
                    if (this.allTimeGlobalRank < 1 && this.sixMonthsGlobalRank < 1) {
                        this.rankState = RankState.NO_RANK;
                    }
                    setToolbarCancel(false);
                    updateStatusText();
                    layoutGraph();
                    return;
                }
                // The chart shown on the channel path is the one from the channel response.
                loadGraph(user.getChart());
            }
        }
    }

    /**
     * Receives the reputation chart for this activity.
     */
    abstract static class ReputationLoader implements Callback {
        /**
         * The activity given at construction. The loader in loadGraph passes itself, not the
         * activity, to the runnables it queues.
         */
        final ReputationActivity activity;

        ReputationLoader(ReputationActivity activity) {
            this.activity = activity;
        }
    }
}
