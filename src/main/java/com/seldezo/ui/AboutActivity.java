/*
 * Builds the About screen: onCreate inflates and checks the layout, picks which buttons show from
 * whether a master app exists and the API level, resolves a launch intent for the master app's
 * package, wires the click listeners and logo, and only then calls onStartupComplete.
 * onStartupComplete fills in the localized texts, the name and version line, the link line, the
 * master-app sentence and the licensee caption. The master-app sentence is made clickable only
 * when masterAppIntent was resolved, so onCreate must set that field before onStartupComplete
 * runs. Tapping that span lands in onSpanClick, which starts the master app and closes this
 * screen.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.session.StringUtils;
import app.text2.Strings;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.NetworkConfig;
import com.seldezo.core.AccountInfo;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.App;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.UrlHelper;

import java.util.List;

public class AboutActivity extends SeldezoActivity implements Clickify.Span.OnSpanClickHandler {

    private Button helpButton;
    private Button adjustPermissionsButton;
    private Button advancedSettingsButton;
    private Button reportProblemButton;
    private Button thirdPartyButton;
    private TextView masterAppText;
    /**
     * Null unless onCreate found a launchable activity for the master package. It is read by
     * onStartupComplete to choose plain or clickable text, and by onSpanClick to launch.
     */
    private Intent masterAppIntent;

    @Override
    protected void showHomeUp() {
        // The up arrow is shown by default and hidden only when the caller passes hide_back as
        // true.
        setHomeAsUp(!getIntent().getBooleanExtra("hide_back", false));
    }

    @Override
    protected void onStartupComplete() {
        Strings strings = App.getNetworkFactory();
        setTitle(strings.getString("options_about"));
        AccountInfo client = App.getClientListener();
        String username = client.getPassword();
        String displayName = client.getCountry();
        String version = AppInfo.getVersionName();
        String licensee = NetworkConfig.getLicensee();
        // A null licensee becomes empty, so the length checks further down need no null test.
        if (licensee == null) {
            licensee = "";
        }

        // name | version | display name | link | custom build
        SpannableStringBuilder appName = new SpannableStringBuilder();
        // The name part and its bold span are added only when username is non-empty; otherwise the
        // line starts directly with the version.
        if (!ImageUtils.isEmpty(username)) {
            appName.append(username)
                    .append(" ");
            // Bold covers only the app's name, not the trailing space. For "App 5.1" the span is
            // 0..3, so the version stays regular.
            appName.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // The version is always present. With a display name the result reads like "App 5.1 /
        // Name".
        appName.append(version);
        if (!ImageUtils.isEmpty(displayName)) {
            appName.append(" / ")
                    .append(displayName);
        }

        String link = client.getDescriptionText();
        // With a link the text is "%link%\n", and Clickify swaps the placeholder for the clickable
        // link. Without one it is just "\n", so the view keeps a blank line.
        String linkText = (ImageUtils.isEmpty(link) ? "" : "%link%") + "\n";

        String cb = "".trim();
        if (!ImageUtils.isEmpty(cb)) {
            linkText = linkText + "\nBuild name: " + cb + "\nBuild time: " + DeviceInfo.getBuildDate();
        }

        ((TextView)findViewById(R.id.about_app_name)).setText(appName.subSequence(0, appName.length()));
        ((TextView)findViewById(R.id.about_copyright)).setText(getResources().getString(R.string.copyrights));
        ((TextView)findViewById(R.id.about_link)).setText(Clickify.clickifyUrl(linkText, "%link%", link, UrlHelper.buildLink(link, "about")));
        helpButton.setText(strings.getString("options_support_help"));
        adjustPermissionsButton.setText(strings.getString("options_adjust_permissions"));
        advancedSettingsButton.setText(strings.getString("options_advanced_settings"));
        reportProblemButton.setText(strings.getString("report_a_problem"));
        thirdPartyButton.setText(strings.getString("options_third_party_info"));

        ClientCore client2 = SeldezoClientHelper.getClient();
        String appDisplayName = client2.getMasterApp();

        String masterText = strings.getString("about_master_app");
        CharSequence mt;
        // Without a resolved launch intent the placeholder is replaced by plain text, so there is
        // no span that would lead to a dead tap.
        if (masterAppIntent == null) {
            mt = StringUtils.replaceAll(masterText, "%master_app%", appDisplayName);
        } else {
            mt = Clickify.clickifyText(masterText, "%master_app%", appDisplayName, this);
        }
        masterAppText.setText(mt);

        TextView caption = (TextView)findViewById(R.id.about_licensee);
        if (licensee.length() > 0) {
            String q = strings.getString("about_licensee");
            String ph = "%licensee%";
            // The placeholder is spliced out by hand. For "Licensed to %licensee% here", p is 12
            // and s2 starts at 12+10, giving "Licensed to X here". If the placeholder is missing,
            // the licensee is appended after a space.
            int p = q.indexOf(ph);
            if (p < 0) {
                q = q + " " + licensee;
            } else {
                String s1 = q.substring(0, p);
                String s2 = q.substring(p + ph.length());
                q = s1 + licensee + s2;
            }
            caption.setText(q);
        }
        // Visibility is set on every call, so the caption is hidden (GONE) whenever the licensee
        // is empty.
        caption.setVisibility((licensee.length() > 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView logo;
        try {
            // Any inflation failure, or a missing view turned into an exception below, goes
            // through the same log-and-finish path. This leaves no half-built screen.
            setContentView(R.layout.activity_about);

            masterAppText = (TextView)findViewById(R.id.master_app);
            helpButton = (Button)findViewById(R.id.about_help);
            adjustPermissionsButton = (Button)findViewById(R.id.about_adjust_permissions);
            advancedSettingsButton = (Button)findViewById(R.id.about_advanced_network_settings);
            reportProblemButton = (Button)findViewById(R.id.about_report_problem);
            thirdPartyButton = (Button)findViewById(R.id.about_third_party_info);
            logo = (ImageView)findViewById(R.id.applogo);

            if (masterAppText == null
                    || helpButton == null
                    || adjustPermissionsButton == null
                    || advancedSettingsButton == null
                    || reportProblemButton == null
                    || thirdPartyButton == null
                    || logo == null) {
                throw new Exception("broken layout");
            }
        } catch (Throwable ex) {
            App.getCoreSettings().logError("Can't start the about activity", ex);
            finish();
            return;
        }

        // With a master app, help and advanced settings are hidden and the master-app text is
        // shown. Adjust permissions appears only without a master app and on API 23 or newer.
        boolean master = SeldezoClientHelper.getClient().hasMasterApp();
        boolean marshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        masterAppText.setVisibility(master ? View.VISIBLE : View.GONE);
        helpButton.setVisibility(master ? View.GONE : View.VISIBLE);
        adjustPermissionsButton.setVisibility(!master && marshmallow ? View.VISIBLE : View.GONE);
        advancedSettingsButton.setVisibility(master ? View.GONE : View.VISIBLE);

        final TextView aboutLink = (TextView)findViewById(R.id.about_link);
        Clickify.applyLinkStyle(aboutLink);

        // Cleared first so that a failed lookup leaves the sentence non-clickable.
        masterAppIntent = null;
        if (master) {
            Clickify.applyLinkStyle(masterAppText);

            String masterPackage = SeldezoClientHelper.getClient().getMasterAppPackage();
            if (masterPackage != null) {
                if (!ImageUtils.isEmpty(masterPackage)) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setPackage(masterPackage);
                    // Asks the package manager for ACTION_MAIN activities in the master package.
                    // The first whose package name starts with masterPackage gets its class set
                    // explicitly, so the intent targets one activity.
                    List<ResolveInfo> list = SeldezoBaseApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0);
                    for (ResolveInfo info: list) {
                        if (info.activityInfo.packageName.startsWith(masterPackage)) {
                            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                            masterAppIntent = intent;
                            break;
                        }
                    }
                }
            }

            if (masterAppIntent != null) {
                // NEW_TASK runs the master app in its own task. REORDER_TO_FRONT brings an
                // existing instance of that activity forward instead of stacking a new one.
                masterAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
        } else {
            // Listeners are attached only to buttons that are visible in this mode. The
            // permissions listener is added only when that button can show.
            AboutLinkClickListener listener = new AboutLinkClickListener(this);
            helpButton.setOnClickListener(listener);
            if (marshmallow) {
                adjustPermissionsButton.setOnClickListener(new AboutStoreClickListener(this));
            }
            advancedSettingsButton.setOnClickListener(new AdvancedSettingsClickListener(this));
        }

        reportProblemButton.setOnClickListener(new AboutReportClickListener(this));
        thirdPartyButton.setOnClickListener(new ThirdPartyOpenListener(this));

        ListViews.setViewWidth(findViewById(R.id.about_buttons_root), SeldezoActivity.getProfilePictureSize());

        // The logo style and tint follow the theme: black style on light themes, white on dark.
        logo.setImageDrawable(IconHelper.IconFactory.loadDrawableUncached("logo",
                isLightTheme() ? IconStyle.BLACK : IconStyle.WHITE, 0,
                ContextCompat.getColor(this, isLightTheme() ? R.color.logo_color_light : R.color.logo_color_dark)));

        // Called last because it reads masterAppIntent and the button fields set above.
        onStartupComplete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled. Other items return false so they are not consumed here.
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen("/About", null);
    }

    @Override
    public void onSpanClick(String spanId, View widget) {
        // Only the master-app span reacts, and only when a launch intent exists. After launching,
        // this screen finishes.
        if ((spanId == null) || !spanId.equals("%master_app%")) {
            return;
        }
        if (masterAppIntent == null) {
            return;
        }
        startActivity(masterAppIntent);
        finish();
    }
}
