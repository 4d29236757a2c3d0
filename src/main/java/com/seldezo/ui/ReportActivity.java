/*
 * Lets the user report a user, a channel or a user inside a channel for one of three reasons.
 * onCreate maps the "type" extra to a numeric report type, closes the screen when a required name
 * is missing and wires each button to sendReport. sendReport turns the reason into a server string
 * and shows a progress message. It then refreshes the user's contact or queues a channel block,
 * and sends the report through an AbuseReportSender. The sender's callbacks end on the UI thread,
 * where a success closes the screen with result 24 and a failure dismisses the dialog and shows an
 * error toast.
 */
package com.seldezo.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.AbuseReportSender;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.Logger;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;

import app.session.StringUtils;
import app.text2.Strings;

public class ReportActivity extends SeldezoActivity {

    private enum ReportReason {SEX, HATE, SPAM}

    public static final int defaultValue;

    private String userName;
    private String channelName;
    /**
     * Report type codes: 10001 is a user, 10002 a channel and 10003 a user within a channel; a
     * missing or unknown "type" falls back to 10001.
     */
    private int reportType = 10001;

    private TextView informationView;

    private Button sexButton;
    private Button hateButton;
    private Button spamButton;

    static {
        defaultValue = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        String type = getIntent().getStringExtra("type");
        if (type != null) {
            // The match ignores case, so "Channel" and "CHANNEL_USER" are accepted as well.
            if (type.equalsIgnoreCase("channel")) {
                reportType = 10002;
            } else if (type.equalsIgnoreCase("channel_user")) {
                reportType = 10003;
            } else {
                reportType = 10001;
            }
        } else {
            reportType = 10001;
        }

        userName = getIntent().getStringExtra("user");
        channelName = getIntent().getStringExtra("channel");

        // Channel reports need a channel name and user reports need a user name; a channel-user
        // report needs both. For example, "channel_user" without a user closes the screen here.
        if (ImageUtils.isEmpty(channelName) && (reportType == 10002 || reportType == 10003)) {
            finish();
            return;
        }
        if (ImageUtils.isEmpty(userName) && (reportType == 10001 || reportType == 10003)) {
            finish();
            return;
        }

        informationView = findViewById(R.id.report_information);

        sexButton = findViewById(R.id.report_sex);
        hateButton = findViewById(R.id.report_hate);
        spamButton = findViewById(R.id.report_spam);

        sexButton.setOnClickListener((v) -> sendReport(ReportReason.SEX));
        hateButton.setOnClickListener(v -> sendReport(ReportReason.HATE));
        spamButton.setOnClickListener(v -> sendReport(ReportReason.SPAM));

        View buttons = findViewById(R.id.report_buttons);
        // The button column is given the same width as the profile picture size.
        ListViews.setViewWidth(buttons, getProfilePictureSize());

        onStartupComplete();
    }

    @Override
    protected void onStartupComplete() {
        Strings strings = App.getNetworkFactory();
        if (reportType == 10002) {
            setTitle(StringUtils.replaceAll(strings.getString("report_channel_title"), "%name%", channelName));
            informationView.setText(strings.getString("report_channel_information"));
        } else {
            setTitle(StringUtils.replaceAll(strings.getString("report_user_title"), "%name%", userName));
            informationView.setText(strings.getString("report_user_information"));
        }

        // For a report inside a channel, the third button is labelled as blocking but still sends
        // the "spam" reason.
        if (reportType == 10002 || reportType == 10001) {
            spamButton.setText(strings.getString("report_spam"));
        } else {
            spamButton.setText(strings.getString("report_user_blocking"));
        }

        sexButton.setText(strings.getString("report_sex"));
        hateButton.setText(strings.getString("report_hate"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reportType == 10002) {
            Analytics.getInstance().trackScreen("/ReportChannel", channelName);
        } else {
            Analytics.getInstance().trackScreen("/ReportUser", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    private void sendReport(ReportReason reason) {
        String reportReason = null;
        switch (reason) {
            case SEX:
                reportReason = "sex_userpic";
                break;
            case HATE:
                reportReason = "hate";
                break;
            case SPAM:
                reportReason = "spam";
                break;
        }

        // A reason with no case above leaves the string null, and nothing is sent.
        if (reportReason == null) {
            return;
        }

        // The progress message stays up until the screen closes on success or reportFailed
        // dismisses it.
        showMessage(App.getNetworkFactory().getString("report_sending"));

        ClientCore client = SeldezoClientHelper.getClient();
        AbuseReportSender sender = new AbuseReportSender(client) {
            @Override
            public void onError(String username) {
                // The failure toast always goes through reportFailed, which moves the work onto
                // the UI thread itself.
                reportFailed(ReportActivity.this, username);
            }

            @Override
            public void onSuccess() {
                // Posted to the UI thread because onReportSuccess shows a toast, sets the result
                // and finishes the activity.
                runOnUiThread(() -> onReportSuccess());
            }
        };

        if (reportType == 10001) {
            client.postContactRefresh(client.getContacts().findUser(userName));
            sender.reportUser(userName, reportReason);
        } else if (reportType == 10002) {
            // The local copies the channel name at this moment for the deferred block, which runs
            // only when the client reports it is ready.
            String channel = channelName;
            client.runWhenReady(() -> client.blockChannel(channel));
            sender.reportChannel(channelName, reportReason);
        } else if (reportType == 10003) {
            client.postContactRefresh(client.getContacts().findUser(userName));
            sender.reportUserInChannel(userName, channelName, reportReason);
        }
    }

    public void onReportSuccess() {
        // Result code 24 lets the calling screen tell a completed report apart from a cancelled
        // one.
        setResult(24);
        // Channel reports name the channel, while user and channel-user reports name the user.
        String name = reportType == 10002 ? channelName : userName;
        Svc.showToast(StringUtils.replaceAll(
                        App.getNetworkFactory().getString("report_success"),
                        "%name%",
                        name),
                null);
        finish();
    }

    /**
     * Static and takes the activity explicitly, so the anonymous sender can call it. The UI work
     * is posted to that activity's UI thread.
     */
    static void reportFailed(ReportActivity reportActivity, String username) {
        Logger.w("Failed to report channel " + reportActivity.userName + " (" + username + ")");
        reportActivity.runOnUiThread(() -> {
            reportActivity.dismissDialog();

            Strings strings = App.getNetworkFactory();
            // The error toast names the same target as the success toast.
            String name = reportActivity.reportType == 10002 ? reportActivity.channelName : reportActivity.userName;
            reportActivity.showToast(StringUtils.replaceAll(strings.getString("report_error"), "%name%", name));
        });
    }
}
