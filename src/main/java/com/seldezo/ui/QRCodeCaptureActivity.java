/*
 * Scanner screen that reacts to each decoded barcode text. Channel and user profile links open a
 * profile, channel key links start a name lookup over HTTP, and custom network sign-in links start
 * a credentials fetch. Camera and viewfinder handling comes from the base class; this class adds
 * the status and result views and switches between them after each scan. UI work is posted to a
 * main-thread handler. Some result codes from screens it starts are passed back to its own caller,
 * and finishOnResume makes it close once a started screen returns.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.CredentialsFetcher;
import com.seldezo.client.core.Logger;
import com.seldezo.client.core.analytics.AnalyticsEvent;
import com.seldezo.platform.App;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.ServerConfig;
import app.expiry.HttpRequestClient;
import app.text2.Strings;
import app.session.StringUtils;
import com.google.zxing.Result;

import java.net.URL;

/**
 * Barcode scanning screen for channel, user and channel key codes and for custom network sign-in codes.
 */

public class QRCodeCaptureActivity extends QRCodeCaptureActivityBase
{
	public static final int NO_RESULT = 0;
	/**
	 * Created in onCreate; the static post helpers and showResultText depend on it, so they must
	 * not run before then.
	 */
	private Handler mainHandler;
	private TextView resultDescriptionView;
	private TextView statusView;
	private View resultView;
	/**
	 * True while the viewfinder is showing and false while a scan result is on screen; Back and
	 * result taps finish when it is true and restart scanning through onResume when it is false.
	 */
	private boolean resultShown;
	private CaptureMode mode = CaptureMode.ANY;

	/**
	 * Static helpers that post to the activity's main handler, so the profile opening and text
	 * updates run on the main thread.
	 */
	static void postOpenProfile(final QRCodeCaptureActivity activity, final String name) {
		activity.mainHandler.post(() -> activity.openUserProfile(name, 1));
	}

	static void postResultText(final QRCodeCaptureActivity activity, final String text) {
		activity.mainHandler.post(() -> activity.resultDescriptionView.setText(text));
	}

	/**
	 * Creates an Intent that opens the barcode scanner.
	 *
	 * @param context     Context to create the intent in.
	 * @param mode        The barcode scanning mode.
	 * @param contextName Name of the context the scanner is opened from.
	 * @return Intent that opens the barcode scanner.
	 */

	public static Intent createIntent(Context context, CaptureMode mode, String contextName) {
		Intent intent = new Intent(context, QRCodeCaptureActivity.class);
		// A context that is not an activity cannot start one without a new task, so NEW_TASK is
		// added.
		if(!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// ANY is the default and is never written, so a missing mode extra reads back as ANY.
		if (mode != CaptureMode.ANY) {
			intent.putExtra("mode", mode.toString());
		}
		if (!ImageUtils.isEmpty(contextName)) {
			intent.putExtra("context", contextName);
		}
		return intent;
	}

    /**
     * Returns the name query parameter only when it is non-empty and shorter than 255 characters;
     * a parse error is logged with the exception class and message and yields null.
     */
    private static String parseNameParam(String url) {
        try {
            Uri uri = Uri.parse(url);
            String name = uri.getQueryParameter("name");
            if (!ImageUtils.isEmpty(name) && name.length() < 255) {
                return name;
            }
        } catch (Exception ex) {
			Logger.warning(new StringBuilder("(SCAN) Error parsing URL (")
							.append(ex.getClass().getName())
							.append("; ")
							.append(ex.getMessage())
							.append(")")
							.toString());
        }
        return null;
    }

	private void showResultText(final String text) {
		mainHandler.post(() -> resultDescriptionView.setText(text));
	}

	private void openUserProfile(String name, int contactType) {
		// Nothing opens when the client is signed out or the name is empty.
		boolean isAnonymous = !SeldezoBaseApplication.getInstance().getClient().isSignedIn();
		if (!isAnonymous && !ImageUtils.isEmpty(name)) {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("context", AnalyticsEvent.ChannelSource.QR);
			intent.putExtra("type", ProfileActivity.ProfileType.CONTACT.toString());
			intent.putExtra("contact_name", name);
			intent.putExtra("contact_type", contactType);
			// Set before starting so that returning to this screen closes it; if starting throws,
			// the screen closes right away.
			finishOnResume = true;
			try {
				startActivityForResult(intent, 31);
			} catch (Exception ex) {
				finish();
			}
		}
	}

	@Override
	protected void onStartupComplete() {
		Strings strings = App.getNetworkFactory();
		statusView.setText(strings.getString("qr_capture_default_status"));
	}

	@Override
	protected void showViewfinder() {
		resultShown = true;
		resultView.setVisibility(View.GONE);
		statusView.setVisibility(View.VISIBLE);
		getViewfinder().setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Three result codes are forwarded to this screen's caller and close it, with the QR
		// source tag added to the data for one of them; any other code only reaches the base
		// class.
		if (resultCode == 12) {
			setResult(12);
			finish();
		} else if (resultCode == 14) {
			data.putExtra("context", AnalyticsEvent.ChannelSource.QR);
			setResult(14, data);
			finish();
		} else if (resultCode == 16) {
			setResult(16, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_capture);
		// mode
		final Intent intent = getIntent();
		if (intent != null) {
			final String s = intent.getStringExtra("mode");
			// Only a case-insensitive match of network selects NETWORK; any other value, or none,
			// means ANY.
			mode = null != s && 0 == StringUtils.compareIgnoreCase("network", s) ? CaptureMode.NETWORK : CaptureMode.ANY;
		}
		// main handler
		mainHandler = new Handler(Looper.getMainLooper());
		// views
		resultView = findViewById(R.id.result_view);
		statusView = findViewById(R.id.status_view);
		resultDescriptionView = findViewById(R.id.result_description);
		// With the viewfinder showing a tap finishes the screen; with a result showing it calls
		// onResume to restart the camera.
		resultView.setOnClickListener(v -> {
			if (resultShown) {
				finish();
			} else {
				onResume();
			}
		});
		resultShown = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves the same as tapping the result view.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (resultShown) {
				finish();
			} else {
				onResume();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set when a profile screen was started, so coming back from it closes this screen instead
		// of tracking it again.
		if (finishOnResume) {
			finish();
		} else {
			Analytics.getAnalytics().trackScreen("/CaptureActivity", null);
		}
	}

	/**
	 * toString gives the value stored in the mode extra; ANY maps to an empty string and is never
	 * stored.
	 */
	public enum CaptureMode {
		ANY {
			@Override
			public String toString() {
				return "";
			}
		},
		NETWORK {
			@Override
			public String toString() {
				return "network";
			}
		}
	}

	@Override
	public void onBarcodeDetected(Result result, Bitmap barcode) {
		String message = result.getText();
		Logger.info("(SCAN) " + message);
		// parse result
		boolean isValid = true;
		// Channel and user links are accepted only in ANY mode; in NETWORK mode the invalid-code
		// message is shown and isValid stays true, so the unknown-code message does not overwrite
		// it.
		if (message.startsWith("http://p.example/channels/s?name=")) {
			if (mode != CaptureMode.ANY) {
				String text = App.getNetworkFactory().getString("qr_capture_invalid_code");
				showResultText(text);
			} else {
				String name = parseNameParam(message);
				if (!ImageUtils.isEmpty(name)) {
					Logger.info("(SCAN) Channel name " + name);
					// Profile opening is posted to the main thread with contact type 1 here and 0
					// in the user branch.
					mainHandler.post(() -> openUserProfile(name, 1));
					String text = App.getNetworkFactory().getString("qr_capture_processing");
					showResultText(text);
				} else {
					isValid = false;
				}
			}
		} else if (message.startsWith("http://p.example/users/s?name=")) {
			if (mode != CaptureMode.ANY) {
				String text = App.getNetworkFactory().getString("qr_capture_invalid_code");
				showResultText(text);
			} else {
				String name = parseNameParam(message);
				if (!ImageUtils.isEmpty(name)) {
					Logger.info("(SCAN) User name " + name);
					mainHandler.post(() -> openUserProfile(name, 0));
					String text = App.getNetworkFactory().getString("qr_capture_processing");
					showResultText(text);
				} else {
					isValid = false;
				}
			}
		} else if (message.startsWith("http://p.example/channels/k/")) {
			// Key links must be 29 to 67 characters long in total, and the key is everything after
			// the 28-character prefix, so it holds 1 to 39 characters; a 40-character code gives a
			// 12-character key.
			if (message.length() > 28 && message.length() < 68) {
				if (mode != CaptureMode.ANY) {
					String text = App.getNetworkFactory().getString("qr_capture_invalid_code");
					showResultText(text);
				} else {
					String channelKey = message.substring(28);
					Logger.info("(SCAN) Channel id " + channelKey);
					HttpRequestClient client = new HttpRequestClient();
					// The callback gets both the activity and the client, and the processing
					// message shows while the lookup runs.
					client.setListener(new QrScanCallback(this, client));
					String url = new StringBuilder("http://i.p.example/channels-names?iskey=true&channels=")
							.append(channelKey)
							.toString();
					client.sendControl(url, null, true, true, null);
					String text = App.getNetworkFactory().getString("qr_capture_processing");
					showResultText(text);
				}
			} else {
				isValid = false;
			}
        } else if (message.contains("/app/aso")) {
			// Sign-in codes are accepted in both modes.
			if (mode != CaptureMode.ANY && mode != CaptureMode.NETWORK) {
				String text = App.getNetworkFactory().getString("qr_capture_invalid_code");
				showResultText(text);
			} else {
				String signInUrl = null;
				try {
					URL url = new URL(message.contains("://") ? message : "http://" + message);
					String host = url.getHost();
					if (!ImageUtils.isEmpty(host)) {
						if (ServerConfig.isShortName(host)) {
							host += ".work.example";
						}
						url = new URL(url.getProtocol(), host, url.getPort(), "");
						signInUrl = url.toString();
					}
				} catch (Throwable ignored) {
				}
				if (signInUrl != null) {
					String networkAddress = StringUtils.getHost(signInUrl);
					Logger.info("(SCAN) Sign in network url " + networkAddress + " (" + signInUrl + ")");
					boolean serverIsSame = true;
					// The server is compared only when the app is ready and holds a valid account;
					// otherwise any server is accepted.
					if(AppInfo.isAppReady()) {
						if (SeldezoBaseApplication.getInstance().getClient().getAccount().isValid()) {
							serverIsSame = BaseAccount.sameUser(networkAddress, SeldezoBaseApplication.getInstance().getClient().getAccount().getServerName());
						}
					}
					if (!serverIsSame) {
						String text = App.getNetworkFactory().getString("qr_capture_invalid_signin");
						showResultText(text);
					} else {
						// The fetch URL is the scanned text with /credentials appended, without a
						// doubled slash when it already ends in one, unless it already contains
						// /credentials; a code ending in /app/aso becomes /app/aso/credentials.
						new CredentialsFetcher(SeldezoBaseApplication.getInstance(), new QRCodeCaptureCallback(this, networkAddress))
								.fetchCredentials(!message.contains("/credentials")
										? new StringBuilder(message)
												.append(message.endsWith("/") ? "credentials" : "/credentials")
												.toString()
										: message);
						String text = App.getNetworkFactory().getString("qr_capture_processing");
						showResultText(text);
					}
				} else {
					isValid = false;
				}
			}
		} else {
			isValid = false;
		}
		// Every unrecognized or malformed code ends here with the unknown-code message.
		if (!isValid) {
			String text = App.getNetworkFactory().getString("qr_capture_unknown_qr_code");
			showResultText(text);
		}
		// onPause stops the capture handler and closes the camera, so scanning halts while the
		// result is shown.
		onPause();
		// show the result
		resultShown = false;
		statusView.setVisibility(View.GONE);
		getViewfinder().setVisibility(View.GONE);
		resultView.setVisibility(View.VISIBLE);
	}
}
