package com.seldezo.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.Contact;
import com.seldezo.client.core.LogKt;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TimerManager;
import com.seldezo.sdk.ConnectionState;
import com.seldezo.sdk.TransportType;
import com.seldezo.ui.notifications.ContactNotification;

import java.util.ArrayList;
import java.util.List;

import app.events.Event;
import app.ptt.PttRemote;

/**
 * The main foreground service. It keeps the status notification up, owns the service-side
 * receivers and listeners, and answers the static queries the rest of the app makes about it.
 */
public class Svc extends Service {

	/**
	 * Start flags returned from onStartCommand.
	 */
	public static final int DEFAULT_FLAGS = START_STICKY;

	private static final int NOTIFICATION_ID = 1;
	private static final int BATTERY_NOTIFICATION_ID = 2;
	private static final int OVERLAY_NOTIFICATION_ID = 3;
	private static final String NOTIFICATION_CHANNEL = "status";
	private static final long START_AWAKE_MS = 10000L;

	private static volatile Svc instance;
	private static volatile boolean created;
	private static volatile boolean running;
	private static volatile boolean inCall;

	/**
	 * While set, command broadcasts are queued in pendingCommands instead of being handled.
	 */
	static volatile boolean keepAlive;

	/**
	 * The notification state last applied, read by the service's setting observers.
	 */
	public static int state;

	List<Intent> pendingCommands;
	boolean sdCardPresent;
	long connectedAt;

	private final IBinder binder = new PttRemote.Stub() {
	};
	private ContactNotification notification;
	private boolean foreground;
	private boolean ringerOn = true;
	private boolean autoBusy;
	private boolean batteryNotificationHidden;
	private boolean overlayNotificationHidden;
	private PowerManager.WakeLock stayAwakeLock;
	private long stayAwakeTimer;
	private SvcReadyListener languageObserver;
	private ServiceStartupTask locationObserver;
	private ServiceStartedListener notificationObserver;
	private CallStateListener callStateListener;
	private SvcIntentReceiver intentReceiver;
	private SvcSettingsReceiver settingsReceiver;
	private ServiceBroadcastReceiver callReceiver;
	private SdCardReceiver sdCardReceiver;
	private ServiceNetworkReceiver networkReceiver;
	/** Client changes (event 7: statuses, the own one among them) show in the status notification, as in the overlays. */
	private final ItemActions statusListener = new ItemActions() {
		@Override
		public void setData(Event event) {
			if (event.getType2() == 7) {
				refreshNotification();
			}
		}
	};

	public static Svc getInstance() {
		return instance;
	}

	public static boolean isCreated() {
		return created;
	}

	public static boolean isRunning() {
		return running;
	}

	public static boolean isInCall() {
		return inCall;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		created = true;
		keepAlive = true;
		LogKt.logInfo("(SVC) Service created");
		startInForeground();
		sdCardPresent = ImageUtils.isExternalStorageAvailable();
		ringerOn = DeviceInfo.isRingerOn();
		intentReceiver = new SvcIntentReceiver(this);
		registerReceiverSafely(intentReceiver, new IntentFilter(getCommandAction()));
		settingsReceiver = new SvcSettingsReceiver(this);
		IntentFilter settingsFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		settingsFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		settingsFilter.addAction(Intent.ACTION_TIME_CHANGED);
		settingsFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
		registerReceiverSafely(settingsReceiver, settingsFilter);
		callReceiver = new ServiceBroadcastReceiver(this);
		registerReceiverSafely(callReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		sdCardReceiver = new SdCardReceiver(this);
		IntentFilter sdFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		sdFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sdFilter.addDataScheme("file");
		registerReceiverSafely(sdCardReceiver, sdFilter);
		networkReceiver = new ServiceNetworkReceiver(this);
		connectedAt = SystemClock.elapsedRealtime();
		registerReceiverSafely(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		callStateListener = new CallStateListener(this);
		listenToCalls(PhoneStateListener.LISTEN_CALL_STATE);
		onCallStateChanged(this, DeviceInfo.getCallState());
		ConfigStore config = AppGlobals.getConfig();
		if (config != null) {
			config.getLanguage().addObserver(languageObserver = new SvcReadyListener(this));
			config.getAutoLocation().addObserver(locationObserver = new ServiceStartupTask(this));
			config.getShowNotificationInBackground().addObserver(notificationObserver = new ServiceStartedListener(this));
		}
		SeldezoBaseApplication.addListener(statusListener);
		running = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startInForeground();
		stayAwake(START_AWAKE_MS);
		if (intent != null) {
			handleCommand(intent);
		}
		keepAlive = false;
		List<Intent> pending = pendingCommands;
		pendingCommands = null;
		if (pending != null) {
			for (Intent command : pending) {
				handleCommand(command);
			}
		}
		return DEFAULT_FLAGS;
	}

	@Override
	public void onDestroy() {
		LogKt.logInfo("(SVC) Service destroyed");
		running = false;
		listenToCalls(PhoneStateListener.LISTEN_NONE);
		unregisterReceiverSafely(intentReceiver);
		unregisterReceiverSafely(settingsReceiver);
		unregisterReceiverSafely(callReceiver);
		unregisterReceiverSafely(sdCardReceiver);
		unregisterReceiverSafely(networkReceiver);
		SeldezoBaseApplication.removeListener(statusListener);
		ConfigStore config = AppGlobals.getConfig();
		if (config != null) {
			config.getLanguage().removeObserver(languageObserver);
			config.getAutoLocation().removeObserver(locationObserver);
			config.getShowNotificationInBackground().removeObserver(notificationObserver);
		}
		releaseStayAwake();
		if (notification != null) {
			notification.hide();
		}
		stopForeground(true);
		foreground = false;
		new ServiceStopRunnable(this).run();
		created = false;
		instance = null;
		super.onDestroy();
	}

	/**
	 * The action of the command broadcasts this service handles.
	 */
	public static String getCommandAction() {
		return "com.seldezo.intent.command";
	}

	/**
	 * Handles a start or command intent. A start that asks for no auto sign-in leaves the client
	 * as it is; any other start lets a signed-out client with auto sign-in sign in.
	 */
	public void handleCommand(Intent intent) {
		LogKt.logInfo("(SVC) Command " + intent.getAction());
		if (intent.getBooleanExtra("disableAutoSignIn", false)) {
			return;
		}
		String action = intent.getAction();
		if (action != null && !getCommandAction().equals(action)) {
			new AutoLoginController(getApplicationContext()).handleIntent(intent);
		} else if (action == null && AppGlobals.getClient() != null) {
			// A plain start (ServiceConnector.start, the auto-login's among them): a signed-out client signs in.
			AppGlobals.getClient().restoreSession(null);
		}
		refreshNotification();
	}

	/**
	 * Reads the ringer state again and refreshes the notification when it changed. With "auto busy
	 * when silent" on, a silenced ringer makes the signed-in user busy, and its return makes him
	 * available again.
	 */
	public void updateRingerMode() {
		boolean on = DeviceInfo.isRingerOn();
		if (on == ringerOn) {
			return;
		}
		ringerOn = on;
		LogKt.logInfo("(SVC) Ringer is " + (on ? "on" : "off"));
		ClientCore client = AppGlobals.getClient();
		if (!on && client != null && client.isSignedIn() && client.getStatus() != 3 && AppGlobals.getConfig().getAutoBusy().getValue()) {
			autoBusy = true;
			client.scheduleUpdate(3, false);
		} else if (on && autoBusy) {
			autoBusy = false;
			if (client != null && client.getStatus() == 3) {
				client.scheduleUpdate(2, false);
			}
		}
		refreshNotification();
	}

	/**
	 * Releases the stay-awake lock when the timer that fired is the current one.
	 */
	public void onStayAwakeTimeout(long timerId) {
		if (timerId != stayAwakeTimer) {
			return;
		}
		stayAwakeTimer = 0;
		releaseStayAwake();
	}

	/**
	 * Keeps the CPU awake for the given time, so a start is handled before the device sleeps.
	 */
	private void stayAwake(long millis) {
		if (stayAwakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm == null) {
				return;
			}
			stayAwakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":svc");
			stayAwakeLock.setReferenceCounted(false);
		}
		stayAwakeLock.acquire(millis);
		stayAwakeTimer = TimerManager.getInstance().scheduleTask(millis, 0, new SvcTickListener(this), "stay awake");
	}

	private void releaseStayAwake() {
		if (stayAwakeLock != null && stayAwakeLock.isHeld()) {
			stayAwakeLock.release();
		}
	}

	public static void onCallStateChanged(Svc service, int callState) {
		boolean value = callState != TelephonyManager.CALL_STATE_IDLE;
		if (value == inCall) {
			return;
		}
		inCall = value;
		LogKt.logInfo("(SVC) Phone call " + (value ? "started" : "ended"));
		if (service != null) {
			service.refreshNotification();
		}
	}

	public static void onConfigChanged(Svc service) {
		if (service != null) {
			service.refreshNotification();
		}
	}

	public static void refreshNotificationFor(Svc service) {
		if (service != null) {
			service.refreshNotification();
		}
	}

	/**
	 * Shows the status notification again with the current state.
	 */
	public void refreshNotification() {
		if (notification == null) {
			return;
		}
		Notification shown = notification.show();
		state = inCall ? 2 : (ringerOn ? 1 : 0);
		if (shown != null && !foreground) {
			startForegroundWith(shown);
		}
	}

	/**
	 * Starts the foreground state again, so a granted location permission applies to it.
	 */
	public void updateMediaKeys() {
		foreground = false;
		startInForeground();
	}

	public void startLocationUpdates() {
		updateMediaKeys();
	}

	public void syncContacts() {
		ClientCore client = AppGlobals.getClient();
		if (client != null) {
			client.syncContacts();
		}
	}

	public void hideBatteryNotification(boolean hide) {
		batteryNotificationHidden = hide;
		if (hide) {
			cancelNotification(BATTERY_NOTIFICATION_ID);
		}
	}

	public void hideOverlayNotification(boolean hide) {
		overlayNotificationHidden = hide;
		if (hide) {
			cancelNotification(OVERLAY_NOTIFICATION_ID);
		}
	}

	/**
	 * An exemption from battery optimizations makes its warning obsolete.
	 */
	public void onBatteryOptimizationChanged() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null && Build.VERSION.SDK_INT >= 23 && pm.isIgnoringBatteryOptimizations(getPackageName())) {
			hideBatteryNotification(batteryNotificationHidden);
			cancelNotification(BATTERY_NOTIFICATION_ID);
		}
	}

	/**
	 * A granted overlay permission makes its warning obsolete.
	 */
	public void onOverlayPermissionChanged() {
		if (Build.VERSION.SDK_INT < 23 || android.provider.Settings.canDrawOverlays(this)) {
			hideOverlayNotification(overlayNotificationHidden);
			cancelNotification(OVERLAY_NOTIFICATION_ID);
		}
	}

	/**
	 * Tells other apps of this package's user that a PTT accessory changed its connection state.
	 */
	public void broadcastAccessoryState(TransportType transport, ConnectionState connectionState, Contact button) {
		LogKt.logInfo("(SVC) Accessory " + button.getName() + " " + transport + " " + connectionState);
		Intent intent = new Intent(getPackageName() + ".ACCESSORY_STATE");
		intent.putExtra("transport", transport.name());
		intent.putExtra("state", connectionState.name());
		intent.putExtra("name", button.getName());
		intent.putExtra("address", button.getId());
		try {
			sendBroadcast(intent);
		} catch (Throwable t) {
			LogKt.logError("(SVC) Failed to send the accessory state", t);
		}
	}

	public static void showToast(CharSequence text, Drawable icon) {
		showText(text, Toast.LENGTH_SHORT);
	}

	public static void showMessage(CharSequence text, Drawable icon) {
		showText(text, Toast.LENGTH_LONG);
	}

	public static void showError(CharSequence text, Drawable icon) {
		showText(text, Toast.LENGTH_LONG);
	}

	/**
	 * Shows the text in the active screen when there is one, else as a system toast.
	 */
	private static void showText(CharSequence text, int duration) {
		if (text == null || text.length() == 0) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			SeldezoActivity activity = SeldezoActivity.getVisibleActivity();
			if (activity != null) {
				activity.showToast(text);
				return;
			}
			Context context = SeldezoBaseApplication.getInstance();
			try {
				Toast.makeText(context, text, duration).show();
			} catch (Throwable t) {
				LogKt.logError("(SVC) Failed to show a toast", t);
			}
		});
	}

	private void startInForeground() {
		if (foreground) {
			return;
		}
		if (notification == null) {
			notification = new ContactNotification(new NotificationActionsProvider(this), NOTIFICATION_ID, NOTIFICATION_CHANNEL);
			// The "expanded notification" setting shows the contact section (its PTT and talk-screen buttons).
			ConfigStore config = AppGlobals.getConfig();
			notification.setShown(config != null && config.getExpandedNotification().getValue());
		}
		Notification shown = notification.show();
		if (shown != null) {
			startForegroundWith(shown);
		}
	}

	private void startForegroundWith(Notification shown) {
		try {
			startForeground(NOTIFICATION_ID, shown);
			foreground = true;
		} catch (Throwable t) {
			LogKt.logError("(SVC) Failed to start in the foreground", t);
		}
	}

	private void cancelNotification(int id) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(id);
		}
	}

	private void listenToCalls(int events) {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || callStateListener == null) {
			return;
		}
		try {
			tm.listen(callStateListener, events);
		} catch (Throwable t) {
			LogKt.logError("(SVC) Failed to watch the call state", t);
		}
	}

	private void registerReceiverSafely(android.content.BroadcastReceiver receiver, IntentFilter filter) {
		try {
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, filter);
			}
		} catch (Throwable t) {
			LogKt.logError("(SVC) Failed to register a receiver", t);
		}
	}

	private void unregisterReceiverSafely(android.content.BroadcastReceiver receiver) {
		if (receiver == null) {
			return;
		}
		try {
			unregisterReceiver(receiver);
		} catch (Throwable ignored) {
		}
	}
}
