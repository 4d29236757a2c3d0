/*
 * Hosts the app's main screen: a view flipper with three pages, where child 0 is the accounts
 * page, child 1 the contacts page and child 2 the talk page, each driven by a LoginPanel
 * controller kept in an array in the same order. Building the screen is deferred: onCreate marks
 * the activity as starting and finishCreate, retried from onPostResume and refresh, inflates the
 * layout once the application reports ready. Resume runs finishResume, which recomputes the
 * foreground state, resumes or releases the pages and may launch setup, welcome, sign-in or
 * permission screens. Client events arrive through setData and drive the page choice in
 * updatePages, the message bar and the options menu. Static helpers route requests to the live
 * instance held in a weak reference, or start the activity with extras that handleIntent reads
 * back.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.lanrinex.pocid.R;
import com.lanrinex.pocid.shared.databinding.ActivityAppBinding;
import com.seldezo.client.core.AccountStore;
import com.seldezo.client.core.ChannelRef;
import com.seldezo.client.core.ClientCallTask;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.ConnectionStateListener;
import com.seldezo.client.core.DelayedLoginTask;
import com.seldezo.client.core.IndexedName;
import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.MainTab;
import com.seldezo.client.core.NetworkCore;
import com.seldezo.client.core.NotificationHandler;
import com.seldezo.client.core.OutgoingVoiceMessage;
import com.seldezo.platform.buttons.PttButton;
import com.seldezo.client.core.ResultCallback;
import com.seldezo.client.core.analytics.AnalyticsEvent;
import com.seldezo.client.core.emergency.DismissReason;
import com.seldezo.client.core.incoming.MessageEnvironment;
import com.seldezo.client.core.packet.AudioRequest;
import com.seldezo.client.core.packet.ContactEvent;
import com.seldezo.client.core.packet.ContactRequest;
import com.seldezo.client.core.packet.ContactSelect;
import com.seldezo.client.core.packet.ContactTimer;
import com.seldezo.client.core.packet.ErrorEvent;
import com.seldezo.client.core.packet.QueuedPacket;
import com.seldezo.client.core.packet.FlagEvent;
import com.seldezo.core.AppState;
import com.seldezo.core.ContentKind;
import com.seldezo.core.LogSink;
import com.seldezo.core.Permissions;
import com.seldezo.core.SignInMode;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.BleEventSink;
import com.seldezo.platform.EmergencyNotifier;
import com.seldezo.platform.HandlerPosts;
import com.seldezo.platform.HandlerTimer;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TimerManager;
import com.seldezo.platform.buttons.HardwarePttButton;
import com.seldezo.platform.buttons.MediaButton;
import com.seldezo.platform.plugins.PlugInManager;
import com.seldezo.platform.plugins.PlugInRegistry;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.ui.addons.AddOn;
import com.seldezo.ui.addons.AddOnType;
import com.seldezo.ui.favorites.FavoritesFeatureImpl;
import com.seldezo.ui.locationtracking.LocationTrackingActivity;
import com.seldezo.ui.notifications.SnackbarViewHolder;
import com.seldezo.ui.overlay.OverlayManager;
import com.seldezo.ui.settings.root.SettingsRootActivity;
import com.seldezo.ui.settingsmodel.NotificationSettingsHelper;
import com.seldezo.ui.shifts.ShiftManagerImpl;

import com.seldezo.client.accounts.BaseAccount;
import settings.SettingsCatalog;
import app.health.manager.CounterAggregator;
import app.events.Event;
import app.events.ResultEvent;
import app.ptt.addressbook.AccessChecker;
import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.ChannelInvite;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;
import app.history.MessageItem;
import app.history.VideoMessage;
import app.chat.item.ChatItem;
import signin.SignInState;
import signin.SignInStep;
import app.text2.Strings;
import app.device.Clock;
import app.session.BooleanHolder;
import app.session.CrashReporter;
import app.session.StringHolder;
import app.lifecycle.ActivityTracker;
import app.text.TextBuilders;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.internal.functions.Functions;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Main screen with the accounts, contacts and talk pages.
 */
@SuppressLint("InflateParams")
public class MainActivity extends SeldezoActivity implements BleEventSink, Clickify.Span.OnSpanClickHandler {
	public static final int defaultCode = 0;
	
	/**
	 * The most recently created instance, set in onCreate before super.onCreate. It is cleared in
	 * onDestroy only when it still points at the instance being destroyed, so a newer instance
	 * keeps its entry. The static open-screen helpers use it through getCurrent to reach a running
	 * screen.
	 */
	private static WeakReference<MainActivity> currentInstance;

	/**
	 * The three page controllers are created in initLayout for flipper children 0, 1 and 2, and
	 * are set back to null in onDestroy.
	 */
	private AccountsPanel accountsPage;
	private ContactListController contactsPage;
	private DetailsView talkPage;
	private LinearLayoutEx rootLayout;
	private TextView errorText;
	private ViewFlipper pageFlipper;
	private ServiceConnector serviceBinder;
	/**
	 * Array index equals flipper child index, so pages[getDisplayedChild()] is the page on screen.
	 * It is null before initLayout and after onDestroy, which is why each loop over it checks for
	 * null first.
	 */
	private LoginPanel[] pages;
	/**
	 * The bundle given to onCreate. Null means a fresh start: only then does finishCreate handle
	 * the launch intent, redirect in slave mode or sign in automatically for an invitation. It is
	 * also handed to the page constructors and to restoreDialog.
	 */
	private Bundle savedState;
	/**
	 * Created in finishCreate. Message 1 is the service check sent once after 10 seconds, and
	 * message 2 is the one-second reconnect tick; both are processed in handleMessage.
	 */
	private HandlerTimer handler;
	/**
	 * Set from the flags of events 0 and 21 and cleared after events 1, 2 and 22. While true,
	 * updatePages keeps the contacts or talk page and does not clear the selection, even without
	 * an account.
	 */
	private boolean signInPending;
	private BroadcastReceiver intentReceiver;
	/**
	 * Set in onCreate so that the first page switch in updatePages runs even when the target child
	 * is already the displayed one, letting the first page get onShow and onAfterShow.
	 */
	private boolean needsInitialAnimation;
	private SlidingLinearLayout messageBar;
	private TextView messageName;
	private TextView messageInfo;
	private ImageView messageIcon;
	private ProgressBar messageProgress;
	private View cancelButton;
	private View signInButton;
	/**
	 * True from onCreate until finishCreate begins loading the layout. While true the menu stays
	 * empty, the flipper stays invisible, Back finishes the activity and onPostResume retries
	 * finishCreate.
	 */
	private boolean starting;
	/**
	 * The result of the last updateForegroundState call. Pages are resumed or released only when
	 * the newly computed value differs from it.
	 */
	private boolean inForeground;
	/**
	 * True for two seconds after finishResume starts another screen; updateFlipperVisibility hides
	 * the pages and the action bar during that time.
	 */
	private boolean transientVisible;
	/**
	 * Set by openSettings before the settings screen starts and cleared in onUserLeaveHint. While
	 * set, stopTransmitIfIdle on the leaving path does not stop a transmission bound to a hardware
	 * button.
	 */
	private boolean settingsOpen;
	/**
	 * Tracks whether a chain of message-2 ticks is scheduled, so updateReconnectTimer never starts
	 * a second chain.
	 */
	private boolean reconnectTimerRunning;
	/**
	 * The last list built by buildMenuItems. updateMenu compares a fresh list against it with
	 * equals and invalidates the menu only on a difference; onPrepareOptionsMenu builds it if it
	 * is still null.
	 */
	private ArrayList<AppBarItem> menuItems;
	private SnackbarViewHolder persistentNotification;
	/**
	 * Subscription to the notification counts, created in onResume and disposed in onPause.
	 */
	private Disposable resumeDisposable;
	/**
	 * Holds the plug-in menu-count and toolbar-state subscriptions. finishCreate disposes any old
	 * set before replacing it, and onDestroy disposes it.
	 */
	private CompositeDisposable disposables;
	private StateViewModel viewModel;
	/**
	 * Gates the activity's own entries in buildMenuItems. It is changed only through
	 * setShowOptionsMenu, which updateActionBar calls.
	 */
	private boolean showOptionsMenu;
	private boolean plugInMenuVisible;
	
	public static void openLocationForContact(Activity activity, ChatItem chatItem, Contact contact) {
		// Returns without starting anything when either argument is null or the chat item yields
		// no JSON. Otherwise it passes the item and the contact as JSON strings under request code
		// 40.
		if ((contact == null) || (chatItem == null)) {
			return;
		}

		JSONObject v = chatItem.toJson();
		if (v == null) {
			return;
		}

		Intent intent = new Intent(activity, LocationActivity.class);
		intent.putExtra("recent", v.toString());
		intent.putExtra("contact", contact.toJson().toString());
		activity.startActivityForResult(intent, 40);
	}
	
	/**
	 * Undoes the foreground branch of updateForegroundState: each active page is deactivated with
	 * a focus change, every page is paused, and the tracker and client are told that no talk tab
	 * is visible. finishCreate also calls it right after the first page update, so pages start
	 * inactive until the activity counts as foreground.
	 */
	private void releasePages() {
		LoginPanel[] pages = this.pages;
		if (pages != null) {
			for (LoginPanel panel : pages) {
				if (panel.active) {
					panel.active = false;
					panel.onFocusChanged(panel.active);
				}
				
				panel.onPause();
			}
		}
		
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		AppGlobals.getLazyHelper().setVisible(false);
		client.setVisibleTab(null);
	}
	
	/**
	 * Decides whether the client's outgoing voice message is stopped. fromOnPause is true on the
	 * leaving paths (onUserLeaveHint, onDestroy) and false when page updates call it through
	 * updateKeyInterception. Nothing happens without a client, without an outgoing message or
	 * without a button to attribute it to.
	 */
	private void stopTransmitIfIdle(boolean fromOnPause) {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		// On the page-update path, the talk page (child 2) keeps the transmission running
		// untouched.
		if (false == fromOnPause) {
			ViewFlipper flipper = pageFlipper;
			if ((flipper != null) && (flipper.getDisplayedChild() == 2)) {
				return;
			}
		}
		
		OutgoingVoiceMessage message = client.getAudio().getOutgoingMessage();
		if (message == null) {
			return;
		}

		com.seldezo.client.core.Contact button = message.getRoute();
		// A message with no route falls back to the default PTT key, except in Emergency mode; an
		// emergency message without a route then ends at the null check below.
		if ((button == null) && (message.getMode() != ButtonSourceType.Emergency)) {
			button = ((com.seldezo.platform.buttons.PttButtonManager)AppGlobals.getPttButtons()).getDefaultKey();
		}
		
		if (button == null) {
			return;
		}

		// Buttons other than Screen and Vox hold up to two contact slots per account. The
		// recipient is compared against slot 0, then slot 1, and channelIndex records the matching
		// slot, or stays -1 when neither matches.
		if ((button.getType() != ButtonSourceType.Screen) && (button.getType() != ButtonSourceType.Vox)) {
			ContactList contactList = client.getContacts();
			String currentAccountId = client.getAccount().getId();
			Contact recipient = message.getContact();
			int channelIndex = -1;
			Contact buttonContact = contactList.findById(button.getContact(0, currentAccountId));
			if (recipient.isSameContact(buttonContact)) {
				channelIndex = 0;
			}
			else if (recipient.isSameContact(contactList.findById(button.getContact(1, currentAccountId)))) {
				channelIndex = 1;
			}

			// Recipient bound to this button: on the page-update path the message is left running.
			// On the leaving path it stops only when settings are not open, the button is not a
			// toggle and its mode is not HOLD_TO_TALK.
			if (channelIndex >= 0) {
				if (fromOnPause && true != settingsOpen && !button.isToggle() && (button.getMode() != com.seldezo.client.core.Contact.Mode.HOLD_TO_TALK)) {
					client.stopMessage();
				}
				
				return;
			}
			
			// Recipient not bound to the button: on the page-update path the message always stops.
			// On the leaving path the same settings, toggle and mode test as above applies.
			if (!fromOnPause) {
				client.stopMessage();
			}
			else if (true != settingsOpen && !button.isToggle() && (button.getMode() != com.seldezo.client.core.Contact.Mode.HOLD_TO_TALK)) {
				client.stopMessage();
			}
			
			return;
		}
		
		// Screen and Vox buttons: the message stops on the page-update path (talk page not shown),
		// and is kept when leaving.
		if (!fromOnPause) {
			client.stopMessage();
		}
	}
	
	/**
	 * Runs the resume work once creation has finished. The steps go in order: foreground state,
	 * reconnect timer, client screen state, a pending channel password, the auto-start note, and
	 * the setup, welcome or sign-in screens. Pending actions and the persistent notification come
	 * last. Several steps return early, so a later step only runs when no earlier one has put a
	 * screen or dialog up.
	 */
	private void finishResume() {
		if (isFinishing()) {
			return;
		}
		
		// updateForegroundState sets the holder when it started a permission request or the
		// background-location screen. The rest is then skipped, so a second screen is not opened
		// over it.
		BooleanHolder finishing = new BooleanHolder();
		updateForegroundState(finishing);
		if (finishing.isEnabled()) {
			return;
		}

		updateReconnectTimer();
		
		ClientCore client = AppGlobals.getClient();
		SettingsCatalog settings = AppGlobals.getConfig();
		if (client == null) {
			AppGlobals.getCoreSettings().error("(APP) Can't finish resume");
		}
		
		if (client != null) {
			client.setScreenOff(ListViews.isScreenOff());
			DetailsView page = this.talkPage;
			// The client is told of a visible tab only while the talk page is shown; otherwise it
			// gets null.
			client.setVisibleTab((page != null) && page.shown ? page.getMode() : null);
		}
		
		// A pending channel connection takes precedence: it is marked done, its password prompt
		// opens, and nothing after it runs on this resume, including checkPendingActions.
		ContactTimer t = SeldezoBaseApplication.getInstance().getPendingConnection();
		if (t != null) {
			t.markDone();
			showChannelPassword(t.getContact().getName(), false);
			return;
		}
		
		// When the app was started automatically and the note was never shown, this branch returns
		// whether or not the dialog could be shown. The flag is stored only when the dialog is
		// built, so until then automatic sign-in screens are skipped on each resume.
		if (!settings.getBooleanValue("autoRunNoteDisplayed") && SeldezoBaseApplication.getInstance().wasStartedAutomatically()) {
			if (hasDialog() && !isFinishing() && !isDialogShowing2()) {
				SettingsCatalog s = AppGlobals.getConfig();
				Strings networkFactory = AppGlobals.getNetworkFactory();
				String title = networkFactory.getString("app_started_automatically");
				String note = networkFactory.getString("app_started_automatically_note");
				BaseDialog dialog2 = new BaseDialog(true, true, true);
				dialog2.setMessage(note);
				this.currentDialog2 = dialog2.createDialogWithView(this, title, null, false);
				s.setBooleanValue("autoRunNoteDisplayed", true);
				dialog2.setPositiveButton(networkFactory.getString("button_ok"), new DismissAndClearClickListener(dialog2));
				dialog2.setNegativeButton(networkFactory.getString("button_settings"), new SettingsDialogClickListener(this, dialog2));
				dialog2.showDialog();
				ListViews.tagDialogView(dialog2.alertDialog, true);
			}

			return;
		}
		
		if (client != null) {
			ClientCore c = AppGlobals.getClient();
			if (c != null) {
				Intent intent = getIntent();
				// Intents carrying the fromAso extra are answered by handleIntent's credential
				// request, so no automatic screen is launched over it. The same holds while the
				// current page is loading.
				if ((intent == null) || !intent.hasExtra("com.seldezo.fromAso")) {
					LoginPanel panel = getCurrentPage();
					if ((panel == null) || !panel.isLoading()) {
						SignInState signInState = new SignInState(c, SignInStep.DefaultStep.INSTANCE);
						// With unconfigured branding, only custom builds act: they start initial
						// setup under request 26. If that cannot start, the error layout replaces
						// the screen. onActivityResult finishes the activity if setup returns
						// still unconfigured.
						if (!c.getBranding().isConfigured()) {
							if (AppInfo.isCustomBuild()) {
								Intent setupIntent = new Intent(this, InitialSetupActivity.class);
								setupIntent.putExtra("add_account_on_success", true);
								if (startActivityForResultChecked(setupIntent, 26)) {
									// Hides the pages and the action bar for two seconds while the
									// launched screen opens on top.
									showTransientState(true);
								}
								else {
									rootLayout = null;
									showErrorLayout();
								}
							}
						}
						else if (!c.isSigningIn() && !c.getAccounts().getPendingList().isEmpty() && (c.getAccounts().getCount() < 1)) {
							if (!signInState.canSignIn() && !((Set)PlugInRegistry.current().getSignInModes().getValue()).contains(SignInMode.zwSignIn)) {
								AppGlobals.getCoreSettings().info("Show the welcome screen");
								Intent welcome = SeldezoBaseApplication.getInstance().getMainIntent(this);
								if ((welcome != null) && startActivityForResultChecked(welcome, 1)) {
									showTransientState(true);
								}
							}
							else if (showSignIn()) {
								showTransientState(true);
							}
						}
					}
				}
			}
		}
		
		checkPendingActions();
		updatePersistentNotification();
	}
	
	/**
	 * Returns the page whose index the flipper shows. It returns null before initLayout, after
	 * onDestroy, or when the index is out of range for either the flipper or the array.
	 */
	private LoginPanel getCurrentPage() {
		ViewFlipper flipper = pageFlipper;
		LoginPanel[] pages = this.pages;
		if (flipper == null) {
			return null;
		}
		
		if (pages == null) {
			return null;
		}
		
		int display = flipper.getDisplayedChild();
		if ((display >= 0) && (display < flipper.getChildCount()) && (pages.length > display)) {
			return pages[display];
		}
		
		return null;
	}
	
	/**
	 * Joins the session key and the page title with " - ", for example key "K" and title
	 * "Accounts" give "K - Accounts". An empty or null title leaves the key alone, and no client
	 * gives "". It feeds the toolbar title and onCreateDescription.
	 */
	private String getDescriptionText() {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return "";
		}
		
		String prefix = client.getCurrentRoster().getSessionKey();
		String suffix = getPageTitle();
		return !ImageUtils.isEmpty(suffix) ? prefix + " - " + suffix : prefix;
	}

	/**
	 * Null whenever isBroken holds. Child 0 gives the accounts title, child 2 the talk page's own
	 * title. Child 1 gives the current channel's description while a shift is pending and the
	 * description is not empty, and the user's display name otherwise.
	 */
	private String getPageTitle() {
		if (isBroken()) {
			return null;
		}

		ViewFlipper flipper = pageFlipper;
		if (flipper != null) {
			int display = flipper.getDisplayedChild();
			if (display == 0) {
				AccountsPanel p = accountsPage;
				return (p != null) ? AppGlobals.getNetworkFactory().getString("accounts_title") : null;
			}
			
			if (display == 1) {
				LoginPanel p = contactsPage;
				if (p == null) {
					return null;
				}
				
				return ShiftManagerImpl.INSTANCE.isPending()
						&& !ImageUtils.isEmpty(p.client.getAccount().getCurrentChannel().getDescription())
						? p.client.getAccount().getCurrentChannel().getDescription() : p.client.getUserDisplayName();
			}
			
			if (display == 2) {
				DetailsView p = talkPage;
				return (p != null) ? p.getTitle() : null;
			}
		}

		return null;
	}
	
	/**
	 * Replaces the content with a centred, initially empty TextView that onStartupComplete fills
	 * with the error text. Clearing rootLayout makes isBroken true, so page updates stop. If
	 * building the view throws, errorText stays null and the text step is skipped.
	 */
	private void showErrorLayout() {
		rootLayout = null;
		try {
			LinearLayout layout = new LinearLayout(this);
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);
			errorText = new TextView(this);
			layout.addView(errorText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			setContentView(layout);
		}
		catch (Throwable t) {
			errorText = null;
		}
	}
	
	/**
	 * Non-null text shows a message with a cancel action. updatePages passes its showDown value as
	 * showProgressFast, which attaches MainResumeRunnable as the action, and its fadeIn value as
	 * showProgressVisible, which sets whether the dialog can be cancelled. Null text dismisses the
	 * dialog.
	 */
	private void updateProgressDialog(String errorText, boolean showProgressFast, boolean showProgressVisible) {
		if (errorText != null) {
			if (showProgressFast) {
				showMessageWithCancel(errorText, new MainResumeRunnable(this));
			}
			else {
				showMessageWithCancel(errorText, null);
			}
			
			BaseDialog dialog = getDialog();
			if ((dialog != null) && (dialog.alertDialog != null)) {
				dialog.setCancelable(showProgressVisible);
			}
		}
		else {
			dismissDialog();
		}
	}
	
	/**
	 * True when there is no root layout (load or init failure, error layout, finish or destroy),
	 * when the core runtime reports a system error, or when a toolbar controller exists without a
	 * flipper. Most UI updates return early when it is true.
	 */
	private boolean isBroken() {
		ActionBarController actionBar = getToolbarController();
		LogSink coreRuntime = AppGlobals.getCoreRuntime();
		return (rootLayout == null) ||
				(coreRuntime != null) && (coreRuntime.getSystemError() != null) ||
				((actionBar != null) && (!actionBar.hasFlipper()));
	}

	public static MainActivity getCurrent() {
		// Null when no instance was registered or the instance has already been collected.
		WeakReference<MainActivity> ref = currentInstance;
		return ref != null ? ref.get() : null;
	}
	
	/**
	 * Requires a client. When hasDialog() is false or the activity is finishing, the extras are
	 * copied onto the launch intent and that intent is started from the UI runner instead.
	 * Otherwise the extras are tested in a fixed order and the first match returns. The invitation
	 * and sign-in scope branches do not return, so both can apply to one intent.
	 */
	private void handleIntent(Intent intent, boolean fromCreate) {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		if (hasDialog() && !isFinishing()) {
			if (intent.getBooleanExtra("com.seldezo.fromUpdate", false)) {
				showUpdateDialog();
				return;
			}
			
			if (intent.getBooleanExtra("com.seldezo.fromAso", false)) {
				requestAsoCredentials(intent.getStringExtra("com.seldezo.networkUrl"),
						intent.getStringExtra("com.seldezo.key"),
						(SignInContext)intent.getSerializableExtra("com.seldezo.SignInInfo"));
				return;
			}
			
			// A notification click first removes the channel or user alert, with the current
			// account's host as the fallback account id. A different account gets an ErrorEvent
			// posted with its id. For the current account, the contact is selected (connecting a
			// channel on the worker when asked) and an offline client signs in.
			if (intent.getBooleanExtra("com.seldezo.fromNotification", false)) {
				String name = intent.getStringExtra("com.seldezo.name");
				boolean history = intent.getBooleanExtra("com.seldezo.openHistoryScreen", true);
				boolean channel = intent.getBooleanExtra("com.seldezo.channel", false);
				String accountId = intent.getStringExtra("com.seldezo.accountId");
				boolean connect = intent.getBooleanExtra("com.seldezo.connectChannel", false);
				if (name != null) {
					client = AppGlobals.getClient();
					if (client != null) {
						AppGlobals.getCoreSettings().info("Clicked on notification for " + (channel ? "channel " : "user ") + name);
						BaseAccount account = client.getAccount();
						if (ImageUtils.isEmpty(accountId)) {
							accountId = account.getHost();
						}
						
						if (!ImageUtils.isEmpty(accountId)) {
							NotificationHandler notifier = AppGlobals.getNotifier();
							AppGlobals.getCoreSettings().info("(NOTIFICATION) Attempting to remove notification for " + (channel ? "channel " : "user ") + name);
							notifier.showChannelAlert(name, channel, accountId);
							if (!account.matches(accountId)) {
								if (fromCreate) {
									// Only a notification that created the activity is reported to
									// the application as a launch from a notification.
									SeldezoBaseApplication.getInstance().onLaunchedFromNotification();
								}

								client.post(new ErrorEvent(accountId));
							}
							else if (client.isOnline() || client.hasAccount()) {
								ContactList contactList = client.getContacts();
								Contact c = channel ? contactList.findChannel(name) : contactList.findUser(name);
								if (c != null) {
									AppGlobals.getCoreSettings().info("Activate contact: " + c);
									if (connect) {
										client.runOnWorker(new ClientCallTask(client, name, null));
									}
									
									client.selectContact(c, null, null, history, ContentKind.None);
								}
								
								if (!client.isOnline()) {
									client.signIn();
								}
							}
						}
					}
				}

				return;
			}
			
			if (intent.getBooleanExtra("com.seldezo.openHistoryScreen", false)) {
				openHistoryById(intent.getStringExtra("com.seldezo.id"));
				return;
			}
			
			if (intent.getBooleanExtra("com.seldezo.openTalkScreen", false)) {
				ContentKind selectionSource = (ContentKind)intent.getSerializableExtra("com.seldezo.contactSelectionSource");
				openTalkById(intent.getStringExtra("com.seldezo.id"),
						intent.getStringExtra("com.seldezo.subchannel"),
						ChannelUser.Companion.createCounted(intent.getStringExtra("com.seldezo.channelUser"), null,
								intent.getIntExtra("com.seldezo.channelUserRoles", 0)),
						selectionSource);
				return;
			}
			
			if (intent.getBooleanExtra("com.seldezo.unlockScreen", false)) {
				ListViews.unlockScreen("showUi");
				return;
			}
			
			// The invitation URL, hashes and channel URL are stored on the core, and an idle
			// offline core signs in. A new intent arriving while the activity is not started also
			// starts the launch intent to bring the app forward.
			if (intent.hasExtra("com.seldezo.contactInvitation") || intent.hasExtra("com.seldezo.channelConnection")) {
				String inviteUrl = intent.getStringExtra("com.seldezo.contactInvitation");
				String channelUrl = intent.getStringExtra("com.seldezo.channelConnection");
				String[] hashes = intent.getStringArrayExtra("com.seldezo.channelHashes");
				ClientCore core = AppGlobals.getClient();
				if (core != null) {
					core.setContactInvitation(inviteUrl, hashes);
					core.setChannelConnection(channelUrl);
					if (!core.isSigningIn() && !core.isOnline()) {
						core.signIn();
					}
					
					if (!fromCreate && !isStarted()) {
						startActivity(AppGlobals.getLaunchIntent());
					}
				}
			}
			
			if (intent.hasExtra("com.seldezo.SignInScope")) {
				AccountsPanel page = accountsPage;
				if (page != null) {
					page.setScope((AccountStore)intent.getSerializableExtra("com.seldezo.SignInScope"));
				}
			}
		}
		else {
			Intent launch = AppGlobals.getLaunchIntent();
			if (launch != null) {
				launch.putExtras(intent);
				AppGlobals.getUiRunner().post(new StartIntentRunnable(launch));
			}
		}
	}
	
	/**
	 * Looks up every view of the message bar and the flipper and throws "broken layout" on any
	 * missing one. finishCreate catches that, logs it and clears rootLayout, so the activity falls
	 * back to the error layout.
	 */
	private void initLayout() {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			throw new RuntimeException("null client");
		}
		
		pageFlipper = (ViewFlipper)rootLayout.findViewById(R.id.flipper);
		messageBar = (SlidingLinearLayout) rootLayout.findViewById(R.id.message);
		persistentNotification = new SnackbarViewHolder((SlidingLinearLayout) rootLayout.findViewById(R.id.persistent_notification));
		messageIcon = (ImageView) messageBar.findViewById(R.id.message_icon);
		messageProgress = (ProgressBar) messageBar.findViewById(R.id.message_progress);
		messageName = (TextView) messageBar.findViewById(R.id.message_name);
		messageInfo = (TextView) messageBar.findViewById(R.id.message_info);
		cancelButton = messageBar.findViewById(R.id.message_cancel);
		signInButton = messageBar.findViewById(R.id.message_signin);
		
		if ((pageFlipper == null) || 
				(messageBar == null) || 
				(messageIcon == null) || 
				(messageProgress == null) || 
				(messageName == null) || 
				(messageInfo == null) || 
				(cancelButton == null) || 
				(signInButton == null)) {
			throw new RuntimeException("broken layout");
		}
		
		ViewGroup flipperPage1 = null;
		ViewGroup flipperPage2 = null;
		ViewGroup flipperPage3 = null;
		
		// The flipper needs three ViewGroup children in page order. A missing child, or a cast
		// failure (also a RuntimeException), is rethrown as "broken layout" with the cause's
		// message.
		try {
			flipperPage1 = (ViewGroup)pageFlipper.getChildAt(0);
			flipperPage2 = (ViewGroup)pageFlipper.getChildAt(1);
			flipperPage3 = (ViewGroup)pageFlipper.getChildAt(2);
			if ((flipperPage1 == null) || (flipperPage2 == null) || (flipperPage3 == null)) {
				throw new RuntimeException("broken flipper");
			}
		}
		catch (RuntimeException ex) {
			throw new RuntimeException("broken layout " + ex.getMessage());
		}
		
		// Message bar texts may carry links; LinkMovementMethod makes them respond to taps.
		messageInfo.setLinksClickable(true);
		messageInfo.setMovementMethod(LinkMovementMethod.getInstance());
		messageName.setLinksClickable(true);
		messageName.setMovementMethod(LinkMovementMethod.getInstance());
		
		this.accountsPage = new AccountsPanel(this, flipperPage1, client);
		this.contactsPage = new ContactListController(this, flipperPage2, client, savedState);
		this.talkPage = new DetailsView(this, flipperPage3, client, savedState);
		// This order must match the flipper's child order, because pages are indexed by
		// getDisplayedChild.
		this.pages = new LoginPanel[] { accountsPage, contactsPage, talkPage };
		this.pageFlipper.setSaveFocus(true);
		
		cancelButton.setOnClickListener(new ReconnectCancelClickListener(client));
		signInButton.setOnClickListener(new ClientActionClickListener(client));

		Clickify.setBorderlessButtonIcon(cancelButton, "ic_cancel");
		Clickify.setBorderlessButtonIcon(signInButton, "ic_accept");
	}

	public static void openChannelProfile(Activity activity, String channel, String id) {
		// Opens a contact profile of type 0 with the id as its channel_name extra and CHANNEL as
		// the analytics source.
		openProfileScreen(activity, channel, 0, id, AnalyticsEvent.ChannelSource.CHANNEL);
	}
	
	public static void openChannelAdminUsers(Activity activity, String name, int access) {
		// The access value travels as the "type" extra of the admin user list screen.
		Intent intent = new Intent(activity, ChannelAdminUserListActivity.class);
		intent.putExtra("channel_name", name);
		intent.putExtra("type", access);
		activity.startActivity(intent);
	}

	final void openHistoryById(String id) {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		// Looks for the contact in the contact list first, then as the target of a recent chat
		// item with that id. When neither holds it, nothing opens.
		Contact contact = client.getContacts().findById(id);
		if (contact == null) {
			ChatItem item = client.getRecents().getById(id);
			if (item != null) {
				contact = item.getTarget();
			}
		}
		
		if (contact == null) {
			return;
		}
		
		openContact(contact, null, null, DetailsView.ContactMenuMode.HISTORY);
	}
	
	/**
	 * Shows or updates UI for an incoming intent. The activity may not visible or running.
	 */
	public static boolean deliverIntent(Intent intent) {
		// A true result only means a live instance exists; that instance may not be started, and
		// the intent is processed later on the UI thread.
		Activity activity = getCurrent();
		if (activity != null) {
			activity.runOnUiThread(new MainActivityIntentRunnable(intent));
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true only when the background-location screen was started under request 27. It
	 * returns false with no client, when called on resume with all permission prompts skipped,
	 * with tracking off, when the account flag records an earlier showing, or when fine and
	 * background location are both granted.
	 */
	private boolean requestBackgroundLocation(boolean checkOnResume) {
		StateViewModel model = viewModel;
		ClientCore client = AppGlobals.getClient();
		if ((client == null) || (checkOnResume && model.isSkipAllPermissions())) {
			return false;
		}
		
		if (!client.isLocationTrackingEnabled()) {
			return false;
		}
		
		if (AppGlobals.getCurrentAccount().getBoolean("backgroundLocationTrackingShown", false)) {
			AppGlobals.getCoreSettings().info("(LOCATION) Not asking for access to background location as it was previously declined");
			return false;
		}
		
		if (Permissions.hasFineLocationPermission() && Permissions.hasBackgroundLocationPermission()) {
			// Already granted
			return false;
		}
		
		Intent intent = new Intent(this, LocationTrackingActivity.class);
		boolean isShown = this.startActivityForResultChecked(intent, 27);
		// Both view-model flags are raised so the standard permission request is not stacked on
		// this screen. A cancelled result clears only the skip flag again.
		if (isShown) {
			model.setSkipAllPermissions(true);
			model.setDeferStandardPermissions(true);
		}
		
		return isShown;
	}
	
	/**
	 * Without a client or contact nothing happens. isLocationAllowed decides between sending and a
	 * sharing toast. The listener posts a success toast on open and a failure toast on close, each
	 * 200 ms later, and neither toast is posted once the app is exiting.
	 */
	public static void sendLocation(final Contact contact, double latitude, double longitude, String address, double accuracyInMeters, String historyId) {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}

		if (contact == null) {
			return;
		}

		if (contact.isLocationAllowed(client.isRestricted())) {
			client.sendLocation(contact, latitude, longitude, address, accuracyInMeters, historyId, new ConnectionStateListener() {
				@Override
				public void onOpen() {
					if (AppLifecycle.getInstance().isExiting()) {
						return;
					}

					AppGlobals.getUiRunner().postDelayed(ToastLocationSentRunnable.INSTANCE, 200);
				}

				@Override
				public void onClose() {
					if (AppLifecycle.getInstance().isExiting()) {
						return;
					}

					AppGlobals.getUiRunner().postDelayed(new LocationFailedToast(contact), 200);
				}
			});
		}
		else {
			AppGlobals.getUiRunner().postDelayed(new LocationSharingToastRunnable(contact), 200);
		}
	}
	
	/**
	 * Restricted clients get nothing. Offline clients get a not-signed-in toast. Otherwise the
	 * add-channel screen starts under request 13.
	 */
	void startAddChannel() {
		ClientCore client = AppGlobals.getClient();
		if ((client == null) || client.isRestricted()) {
			return;
		}
		
		if (!client.isOnline()) {
			TextBuilders.showToast("error_not_signed_in", this);
			return;
		}
		
		Intent intent = new Intent(this, AddChannelActivity.class);
		startActivityForResult(intent, 13);
	}
	
	/**
	 * The given user, when not null, is passed by name so the new ad hoc conversation starts with
	 * it; request code 17.
	 */
	void startCreateAdhoc(User user) {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		if (!client.isOnline()) {
			TextBuilders.showToast("error_not_signed_in", this);
			return;
		}
		
		Intent intent = new Intent(this, AdhocCreateNewActivity.class);
		if (user != null) {
			intent.putExtra("user", user.getName());
		}
		
		startActivityForResult(intent, 17);
	}
	
	/**
	 * Below API 21 a non-negative request code goes through the broadcast-based variant. The
	 * boolean result tells callers such as openSettings and finishResume whether the screen
	 * actually started.
	 */
	@Override
	@SuppressLint("ObsoleteSdkInt")
	protected boolean startActivityForResultChecked(Intent intent, int code) {
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (code >= 0)) {
			return startActivityWithResultBroadcast(intent, code);
		}
		
		return super.startActivityForResultChecked(intent, code);
	}
	
	@SuppressLint("ObsoleteSdkInt")
	@Override
	public void startActivityForResult(Intent intent, int code) {
		// The same API 21 split as startActivityForResultChecked, for callers that ignore whether
		// the start succeeded.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (code >= 0)) {
			startActivityWithResultBroadcast(intent, code);
			return;
		}
		
		startActivityForResultWithOptions(intent, code, null);
	}
	
	@SuppressLint("InflateParams")
	public void sendAlertTo(Contact contact) {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		if (contact instanceof User) {
			MessageEnvironment env = AppGlobals.getRoster();
			if ((env != null) && env.isBusy()) {
				return;
			}
			
			dismissDialogs();
			BooleanHolder canEdit = new BooleanHolder();
			StringHolder error = new StringHolder();
			if (SeldezoActivity.canSendAlert(contact, canEdit, error, false, false) && canEdit.isEnabled()) {
				client.sendAlert(contact, SeldezoBaseApplication.getInstance(), new AlertSentCallback(this, contact), new AlertFailedCallback(this, contact));
			}
			else if (error.getValue() != null) {
				showToast(error.getValue());
			}
		}
		else if (contact instanceof ChannelWithSettings) {
			Intent intent = new Intent(this, SendAlertActivity.class);
			intent.putExtra("com.seldezo.id", contact.getId());
			startActivity(intent);
		}
	}
	
	@Override
	void openSettings() {
		// The flag goes up before the launch so stopTransmitIfIdle already sees it, and drops
		// again if the settings screen could not start.
		settingsOpen = true;
		if (!startActivityForResultChecked(new Intent(this, SettingsRootActivity.class), 25)) {
			settingsOpen = false;
		}
	}
	
	/**
	 * Returns false for a null contact, a duplicate action, no client or an unknown item id. Any
	 * recognised id returns true, even when its branch ended up doing nothing.
	 */
	public boolean onContactMenuItem(Contact contact, int menuItem, String channelId, ChannelUser user) {
		if ((contact == null) || isDuplicateAction(menuItem)) {
			return false;
		}
		
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return false;
		}

		AppGlobals.getCoreSettings().info("Acting on: " + contact);

		if (menuItem == R.id.details_menu_favorite) {
			FavoritesFeatureImpl.instance.add(contact);
		}
		else if (menuItem == R.id.details_menu_unfavorite) {
			FavoritesFeatureImpl.instance.remove(contact);
		}
		else if (menuItem == R.id.menu_open_talk) {
			openContact(contact, null, null, DetailsView.ContactMenuMode.NORMAL);
		}
		else if (menuItem == R.id.menu_open_history) {
			openContact(contact, null, null, DetailsView.ContactMenuMode.HISTORY);
		}
		else if (menuItem == R.id.menu_show_contact_profile) {
			openContactProfile(this, contact);
		}
		else if (menuItem == R.id.menu_connect_channel) {
			final String name = contact.getName();
			final ClientCore c = TextBuilders.getAppCore();
			c.runOnWorker(new DelayedLoginTask(c, name, false));
		}
		else if (menuItem == R.id.menu_disconnect_channel) {
			SeldezoActivity.selectContact(contact.getName());
		}
		else if (menuItem == R.id.menu_channel_details) {
			openProfileScreen(this, contact.getName(), contact.getType(), null, null);
		}
		else if (menuItem == R.id.menu_delete_contact) {
			// Type 4 contacts may be deleted even by a restricted client, while other types need
			// an unrestricted one. The dialog's yes button passes the type and contact to
			// ConfirmDialogClickListener.
			ClientCore c = AppGlobals.getClient();
			if (c != null) {
				final int type = contact.getType();
				if ((type == 4) || !c.isRestricted()) {
					dismissPopups();
					String title = null;
					String message = null;
					Drawable icon = null;
					Strings networkFactory = AppGlobals.getNetworkFactory();
					if (type == 1) {
						if (((ChannelWithSettings)contact).isOwner()) {
							title = networkFactory.getString("delete_channel_title");
							message = networkFactory.getString("delete_channel_message");
							icon = getAlertIcon();
						}
						else {
							title = networkFactory.getString("menu_delete_channel");
							message = networkFactory.getString("confirm_channel_delete");
							// A message without the %name% placeholder gets it prepended, so the
							// name always shows. For example "will be removed" becomes "%name%
							// will be removed", and the placeholder is then replaced by the
							// highlighted display name. The owner's channel message is used as it
							// stands, with an alert icon.
							if (!message.contains("%name%")) {
								message = "%name% " + message;
							}
						}
					}
					else {
						if (type == 4) {
							title = networkFactory.getString("menu_leave_adhoc");
							message = networkFactory.getString("confirm_adhoc_delete");
						}
						else {
							title = networkFactory.getString("menu_delete_contact");
							message = networkFactory.getString("confirm_contact_delete");
							if (!message.contains("%name%")) {
								message = "%name% " + message;
							}
						}
					}
					
					BaseDialog dialog = new BaseDialog(true, true, true);
					dialog.setIcon(icon);
					dialog.setMessage(ListViews.highlightSubstring(message, "%name%", ContactNames.getContactDisplayName(contact), isDarkTheme() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link));
					currentDialog2 = dialog.createDialogWithView(this, title, null, false);
					dialog.setPositiveButton(networkFactory.getString("button_yes"), new ConfirmDialogClickListener(this, dialog, c, type, contact));
					dialog.setNegativeButton(networkFactory.getString("button_no"), new DialogOkListener(dialog));
					dialog.showDialog();
				}
			}
		}
		else if (menuItem == R.id.menu_send_alert) {
			sendAlertTo(contact);
		}
		else if (menuItem == R.id.menu_send_default_alert) {
			// Only type 0 contacts get the default alert, and not while the roster is busy.
			ClientCore c = AppGlobals.getClient();
			if ((c != null) && (contact.getType() == 0)) {
				MessageEnvironment connection = AppGlobals.getRoster();
				if ((connection == null) || !connection.isBusy()) {
					BooleanHolder canEdit = new BooleanHolder();
					StringHolder error = new StringHolder();
					if (SeldezoActivity.canSendAlert(contact, canEdit, error, false, false) && canEdit.isEnabled()) {
						c.sendAlert(contact, SeldezoBaseApplication.getInstance(), new DefaultAlertSentCallback(this, c, contact), new AlertFailedCallback(this, contact));
					}
					else if (error.getValue() != null) {
						showToast(error.getValue());
					}
				}
			}
		}
		else if (menuItem == R.id.menu_send_camera_photo) {
			sendImage(contact, ListViews.ImageSource.CAMERA, channelId, user);
		}
		else if (menuItem == R.id.menu_send_library_photo) {
			sendImage(contact, ListViews.ImageSource.BROWSE, channelId, user);
		}
		else if (menuItem == R.id.menu_send_image) {
			sendImage(contact, ListViews.ImageSource.ALL_EXTERNAL_CAMERA, channelId, user);
		}
		else if (menuItem == R.id.menu_send_location) {
			sendLocation(contact);
		}
		else if (menuItem == R.id.menu_send_text) {
			openContact(contact, null, null, DetailsView.ContactMenuMode.HISTORY_SEND_TEXT);
		}
		else if (menuItem == R.id.menu_set_default_contact) {
			client.setDefaultContact(contact);
		}
		else if (menuItem == R.id.menu_clear_default_contact) {
			client.setDefaultContact(null);
		}
		else if (menuItem == R.id.menu_resend_auth_request) {
			if (contact instanceof User) {
				final User target = (User)contact;
				final ClientCore core = TextBuilders.getAppCore();
				final ResultCallback callback = new ErrorToastCallback(this);
				core.runOnWorker(new Runnable() {
					@Override
					public void run() {
						core.resendAuthRequest(target, callback);
					}
				});
			}
		}
		else if (menuItem == R.id.menu_channel_invite) {
			if (contact instanceof User) {
				startCreateAdhoc((User)contact);
			}
			else if (contact instanceof AdhocConversation) {
				AdhocConversation conversation = (AdhocConversation)contact;
				ClientCore core = AppGlobals.getClient();
				// Users are added to an ad hoc conversation only when its status is 2; offline
				// clients get the not-signed-in toast instead of the screen (request 19).
				if ((core != null) && (conversation.getStatus() == 2)) {
					if (!core.isOnline()) {
						TextBuilders.showToast("error_not_signed_in", this);
					}
					else {
						Intent intent = new Intent(this, AdhocAddUsersActivity.class);
						intent.putExtra("id", conversation.getName());
						startActivityForResult(intent, 19);
					}
				}
			}
			else if (contact instanceof ChannelWithSettings) {
				ChannelWithSettings channel = (ChannelWithSettings)contact;
				ClientCore core = TextBuilders.getAppCore();
				if (!core.isRestricted() && core.isOnline()) {
					LogKt.logVerbose("Show invite: " + channel);
					// A password-protected channel with no known password asks for it first.
					// Otherwise the invite goes straight to importUsers. Both need an
					// unrestricted, online core.
					if (channel.isPasswordProtected() && !channel.hasPassword()) {
						showChannelPassword(channel.getName(), true);
					}
					else {
						importUsers(channel);
					}
				}
			}
		}
		else if (menuItem == R.id.menu_show_talk) {
			// Reselects the current selection with the history flag off before showing the talk
			// tab.
			ChannelRef ref = client.getSelection();
			client.selectContact(ref.getContact(), ref.getTitle(), ref.getContactInfo(), false, ContentKind.None);
			talkPage.showTalk();
		}
		else if (menuItem == R.id.menu_show_users) {
			talkPage.showUsers();
		}
		else if (menuItem == R.id.menu_show_history) {
			talkPage.showHistory();
		}
		else if (menuItem == R.id.menu_mute) {
			// Muting and unmuting run on the client's worker thread.
			final ClientCore c = AppGlobals.getClient();
			if (c != null) {
				c.runOnWorker(new Runnable() {
					@Override
					public void run() {
						c.setMuted(contact, true);
					}
				});
			}
		}
		else if (menuItem == R.id.menu_unmute) {
			final ClientCore c = AppGlobals.getClient();
			if (c != null) {
				c.runOnWorker(new Runnable() {
					@Override
					public void run() {
						c.setMuted(contact, false);
					}
				});
			}
		}
		else {
			return false;
		}
		
		return true;
	}

	public static void openHistoryScreen(String id) {
		// A started instance opens the history directly. Otherwise the launch intent is started
		// with reorder-to-front removed and clear-top added, and handleIntent reads the
		// openHistoryScreen and id extras back.
		if (ImageUtils.isEmpty(id)) {
			return;
		}
		
		MainActivity activity = getCurrent();
		if ((activity != null) && activity.isStarted()) {
			activity.openHistoryById(id);
		}
		else {
			Intent intent = SeldezoBaseApplication.createLaunchIntent();
			intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.seldezo.openHistoryScreen", true);
			intent.putExtra("com.seldezo.id", id);
			SeldezoBaseApplication.getInstance().startActivity(intent);
		}
	}

	public static Intent createHistoryIntent(String id) {
		// The action is the package name plus ".ShowContact", the same action the receiver
		// registered in finishCreate filters on.
		Intent v = new Intent(getShowContactAction());
		v.putExtra("com.seldezo.openHistoryScreen", true);
		v.putExtra("com.seldezo.id", id);
		return v;
	}
	
	static String getShowContactAction() {
		return SeldezoBaseApplication.getInstance().getPackageName() + ".ShowContact";
	}

	public boolean isHistoryOpenFor(Contact contact) {
		DetailsView page = this.talkPage;
		if ((contact == null) || (page == null)) {
			return false;
		}
		
		// True only when the talk page shows this same contact in the HISTORY tab.
		return contact.isSameContact(page.getContact()) && (page.getMode() == MainTab.HISTORY);
	}
	
	public void openTalkById(String id, String version, ChannelUser user, ContentKind selectionSource) {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		// Ids not found in the contact list open nothing; recents are not searched here, unlike
		// openHistoryById.
		Contact contact = client.getContacts().findById(id);
		if (contact != null) {
			openContactDetails(contact, version, user, DetailsView.ContactMenuMode.NORMAL, selectionSource);
		}
	}
	
	public void adjustContactVolume(Contact contact, MessageItem msg, boolean up) {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		// Only channel messages can be voted on.
		if (!(contact instanceof ChannelWithSettings) || (msg == null)) {
			return;
		}
		
		// Each press moves the vote one way or resets it. Up gives 1 unless the vote is already
		// positive, in which case it gives 0; down gives -1 unless already negative. For example
		// vote 1 and up gives 0, vote 0 and down gives -1.
		int level = 0;
		if (up) {
			if (msg.getVote() <= 0) {
				level = 1;
			}
		}
		else {
			if (msg.getVote() >= 0) {
				level = -1;
			}
		}
		
		client.voteImage((ChannelWithSettings)contact, msg, level);
	}
	
	public void openContact(Contact contact, String channelId, ChannelUser user, DetailsView.ContactMenuMode mode) {
		openContactDetails(contact, channelId, user, mode, null);
	}
	
	/**
	 * Calls from other threads are re-posted to the UI thread. Without a client, or when
	 * hasDialog() is false, nothing opens.
	 */
	public void openContactDetails(final Contact contact, final String channelId, final ChannelUser n_, final DetailsView.ContactMenuMode i_, final ContentKind select) {
		if (getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openContactDetails(contact, channelId, n_, i_, select);
				}
			});
			return;
		}
		
		ClientCore client = AppGlobals.getClient();
		if ((client == null) || !hasDialog()) {
			return;
		}

		ContactList contacts = client.getContacts();
		// The contact list's own instance is preferred over the passed object, which is kept when
		// the list does not hold it.
		Contact contact2 = contacts.find(contact);
		if (contact2 == null) {
			contact2 = contact;
		}
		
		ChannelUser user = n_;
		if (contact2 != null) {
			// Its history or talk page opens: its queued texts are read, and its count clears.
			contact2.resetQueues(null);
			// For channels, the passed channel user is swapped for the channel's member of the
			// same name when one exists.
			if ((n_ != null) && (contact2.getType() == 1)) {
				ChannelWithSettings temp = (ChannelWithSettings)contact2;
				ChannelUser test = temp.getUserByName(n_.getName());
				if (test != null) {
					user = test;
				}
			}
		}
		
		boolean history = (i_ == DetailsView.ContactMenuMode.HISTORY) || (i_ == DetailsView.ContactMenuMode.HISTORY_SEND_TEXT);
		// An already selected contact is only updated and switched to the history or talk tab. A
		// new one makes the talk page prepare (with the contact only for history modes), becomes
		// the selection, and updatePages then moves the flipper to child 2.
		if (client.getSelection().matches(contact2, channelId, user)) {
			client.getSelection().update(contact2, channelId, user, ContentKind.None);
			if (history && (talkPage != null)) {
				talkPage.showHistory();
			}

			if (!history && (talkPage != null)) {
				talkPage.showTalk();
			}

			return;
		}

		if (talkPage != null) {
			talkPage.prepare(history ? contact2 : null, (i_ == DetailsView.ContactMenuMode.HISTORY_SEND_TEXT));
		}

		client.selectContact(contact2, channelId, user, false, select);
		if (talkPage != null) {
			updatePages(true);
		}
	}

	public static void openContactProfile(Activity activity, Contact contact) {
		if (contact != null) {
			openProfileScreen(activity, contact.getName(), contact.getType(), null, null);
		}
	}
	
	public static void openProfile(Activity activity, String name, int type) {
		openProfileScreen(activity, name, type, null, null);
	}
	
	private static void openProfileScreen(Activity activity, String name, int type, String id, AnalyticsEvent.ChannelSource context) {
		// A null activity, an empty name, no client or a restricted client opens nothing. Results
		// come back under request code 31.
		if ((activity == null) || ImageUtils.isEmpty(name)) {
			return;
		}

		ClientCore client = AppGlobals.getClient();
		if ((client == null) || client.isRestricted()) {
			return;
		}

		Intent intent = new Intent(activity, ProfileActivity.class);
		intent.putExtra("type", ProfileActivity.ProfileType.CONTACT.toString());
		if (!ImageUtils.isEmpty(id)) {
			intent.putExtra("channel_name", id);
		}

		intent.putExtra("contact_name", name);
		intent.putExtra("contact_type", type);
		intent.putExtra("context", context);
		activity.startActivityForResult(intent, 31);
	}
	
	public static void openInviteProfile(Activity activity, QueuedPacket queuedItem) {
		if (queuedItem == null) {
			return;
		}
		
		// Contact requests open as type 0 and channel invites as type 1 with their password hash;
		// any other queued packet is ignored.
		boolean contact = queuedItem instanceof ContactRequest;
		if ((contact == false) && !(queuedItem instanceof ChannelInvite)) {
			return;
		}
		
		Intent intent = new Intent(activity, ProfileActivity.class);
		intent.putExtra("type", ProfileActivity.ProfileType.INVITE.toString());
		intent.putExtra("notification_id", queuedItem.getKey());
		if (contact) {
			intent.putExtra("contact_name", ((ContactRequest)queuedItem).getContact());
			intent.putExtra("contact_type", 0);
			intent.putExtra("ga_path", "/ReviewContactRequest");
		}
		else {
			intent.putExtra("context", AnalyticsEvent.ChannelSource.INVITATION);
			ChannelInvite item = (ChannelInvite)queuedItem;
			intent.putExtra("contact_name", item.getChannelName());
			intent.putExtra("contact_type", 1);
			intent.putExtra("channel_passhash", item.getPasswordHash());
			intent.putExtra("ga_path", "/ReviewChannelInvite");
		}
		
		activity.startActivityForResult(intent, 31);
	}
	
	/**
	 * Empty while starting or without a client. The current page adds its items first. The
	 * activity's own items follow only when not broken and showOptionsMenu is set, in this order:
	 * change status, cancel reconnect, options, replay, clear notifications, sign out, exit.
	 */
	private ArrayList<AppBarItem> buildMenuItems() {
		ArrayList<AppBarItem> result = new ArrayList<AppBarItem>();
		if (starting) {
			return result;
		}
		
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return result;
		}
		
		LoginPanel panel = getCurrentPage();
		if (panel != null) {
			panel.onContactsChanged(result);
		}
		
		if (!isBroken() && showOptionsMenu) {
			boolean connected = client.isOnline();
			boolean connecting = client.hasAccount();
			Strings networkFactory = AppGlobals.getNetworkFactory();
			
			if (!client.isSignOutLocked() && (connected || connecting)) {
				result.add(new AppBarItem(R.id.menu_change_status, networkFactory.getString("menu_change_status"), 0, null, null));
			}

			if (client.isReconnecting()) {
				result.add(new AppBarItem(R.id.menu_cancel_reconnect, networkFactory.getString("menu_cancel_reconnect"), 0, null, null));
			}

			result.add(new AppBarItem(R.id.menu_options, networkFactory.getString("menu_options"), 0, null, null));
			if (connected && client.getAudio().isActive()) {
				result.add(new AppBarItem(R.id.menu_replay_last_message, networkFactory.getString("menu_replay_last_message"), 0, null, null));
			}

			// Clearing notifications is offered only while connected and with a count total above
			// zero.
			if (connected && (CounterAggregator.INSTANCE.sumCounts() > 0)) {
				result.add(new AppBarItem(R.id.menu_clear_notifications, networkFactory.getString("menu_notifications_clear"), 0, null, null));
			}

			if (!client.isSignOutLocked() && (connected || connecting)) {
				result.add(new AppBarItem(R.id.menu_sign_out, networkFactory.getString("menu_sign_out"), 0, null, null));
			}
			
			result.add(new AppBarItem(R.id.menu_exit, networkFactory.getString("menu_exit"), 0, null, null));
		}
		
		return result;
	}
	
	@Override
	public boolean isTopLevel() {
		// The accounts and contacts pages never report top level; the talk page asks its
		// controller, and any other index reports true.
		if (isBroken()) {
			return false;
		}

		ViewFlipper flipper = pageFlipper;
		if (flipper == null) {
			return false;
		}
		
		int display = flipper.getDisplayedChild();
		if (display == 0) {
			return false;
		}
		
		if (display == 1) {
			return false;
		}
		
		if (display == 2) {
			DetailsView p = talkPage;
			return (p != null) && p.isTopLevel();
		}
		
		return true;
	}
	
	@Override
	protected void showHomeUp() {
		updateActionBar();
	}
	
	public void updateActionBar() {
		// The home-up arrow follows the current page, and only while the root layout is visible.
		// The options menu shows only without home-up. Plug-in items need home-up and a plug-in
		// item count above zero.
		LoginPanel panel = getCurrentPage();
		boolean showOptionsMenu = false;
		boolean hasOptionsItems = false;
		LinearLayout layout;
		if ((panel != null) && (pageFlipper != null) && ((layout = rootLayout) != null) && (layout.getVisibility() == View.VISIBLE)) {
			hasOptionsItems = panel.showsHomeUp();
			showOptionsMenu = !hasOptionsItems && panel.showsOptionsMenu();
		}
		
		setShowOptionsMenu(showOptionsMenu);
		setHomeAsUp(hasOptionsItems);
		setPlugInMenuVisible((!hasOptionsItems || PlugInRegistry.Companion.getActive().getMenuItemCount().getValue().intValue() <= 0) ? false : true, hasOptionsItems);
	}
	
	/**
	 * Shows or hides the activity's own options items; the menu is rebuilt only on a change.
	 */
	private void setShowOptionsMenu(boolean show) {
		if (showOptionsMenu != show) {
			showOptionsMenu = show;
			updateMenu();
		}
	}
	
	/**
	 * Shows or hides the plug-in menu items; they appear only with home-up (homeUp) shown.
	 */
	private void setPlugInMenuVisible(boolean visible, boolean homeUp) {
		visible = visible && homeUp;
		if (plugInMenuVisible != visible) {
			plugInMenuVisible = visible;
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * True while the activity shows in a split screen or picture-in-picture window, where it can
	 * be seen without being the resumed activity.
	 */
	private boolean isPartiallyVisible() {
		return (Build.VERSION.SDK_INT >= 24) && (isInMultiWindowMode() || isInPictureInPictureMode());
	}
	
	/**
	 * Keeps the screen on or lets it turn off; the lock-screen flags are only ever added here
	 * (showWhenLocked), never cleared.
	 */
	private void updateScreenFlags(boolean keepScreenOn, boolean showWhenLocked, boolean turnScreenOn, boolean unlockOnShown) {
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		if (showWhenLocked) {
			setShowOverLockScreen(true, turnScreenOn, false, unlockOnShown);
		}
	}
	
	/**
	 * The talk page keeps the screen on when the keep-screen-on setting asks for it, whatever the
	 * transmit state cleared.
	 */
	private void updateWindowFlags() {
		ViewFlipper flipper = pageFlipper;
		if ((flipper != null) && (flipper.getDisplayedChild() == 2) && AppGlobals.getConfig().getKeepScreenOn().getValue()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * A selection kept from the last session is marked restored once the screen shows again.
	 */
	private void updateSelection() {
		ClientCore client = AppGlobals.getClient();
		if ((client != null) && !client.isSelectionRestored() && (client.getSelection().getContact() != null)) {
			client.restoreSelection();
		}
	}
	
	/**
	 * Work the client still holds (a widget or push start) is started once the screen is up.
	 */
	private void checkPendingActions() {
		ClientCore client = AppGlobals.getClient();
		if ((client != null) && client.isConnected() && client.hasPendingWork()) {
			client.connect();
		}
	}
	
	/**
	 * The mute state shows in the pages' menu items (mute/unmute), so the menu is rebuilt.
	 */
	static final class ScreenStateHelper {
		static void apply(MainActivity activity, boolean muted) {
			activity.updateMenu();
		}
	}
	
	/**
	 * Window setup from the configuration before the main layout is inflated: with the lock
	 * screen disabled, the screen shows over the lock screen and dismisses it.
	 */
	static final class ActivitySetup {
		static void apply(MainActivity activity, ConfigStore config) {
			boolean overLock = config.getDisableLockScreen().getValue();
			activity.setShowOverLockScreen(overLock, overLock, false, overLock);
		}
	}
	
	/**
	 * Plug-ins get the item first, then the current page, then the activity's own ids. Anything
	 * unhandled, or any item with no client, goes to handleOptionsItem.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		PlugInManager pluginManager = PlugInRegistry.Companion.getMenuHandler();
		if (pluginManager.onMenuItemSelected(item)) {
			return true;
		}

		ClientCore client = AppGlobals.getClient();
		if (client != null) {
			LoginPanel panel = getCurrentPage();
			if ((panel == null) || !panel.onOptionsItemSelected(item)) {
				int id = item.getItemId();
				if (id == android.R.id.home) {
					LoginPanel page = getCurrentPage();
					if (page != null) {
						page.onBack();
					}
					
					return true;
				}
				else if (id == R.id.menu_options) {
					openSettings();
					return true;
				}
				else if (id == R.id.menu_change_status) {
					ClientCore c = AppGlobals.getClient();
					if (c != null) {
						if (!isBroken()) {
							dismissDialogs();
							// The status change is posted with a zero delay, so it runs after the
							// dismissed dialogs and the current click have been processed.
							SeldezoBaseApplication.getInstance().postDelayedRunnable(new ChangeStatusRunnable(this, c), 0);
						}
					}

					return true;
				}
				else if (id == R.id.menu_cancel_reconnect) {
					AppGlobals.getCoreSettings().info("Menu > Cancel reconnect");
					client.cancelReconnect();
					return true;
				}
				else if (id == R.id.menu_sign_out) {
					AppGlobals.getCoreSettings().info("Menu > Sign Out");
					// Auto sign-in is turned off before signing out, then credentials and the
					// pending account are cleared. With more than one account the pages update;
					// otherwise the sign-in screen opens.
					if (!client.isSignOutLocked()) {
						SignInState signInState = new SignInState(client, new SignInStep.AccountStep(client.getAccount()));
						client.setAutoSignIn(false);
						client.signOut();
						client.clearCredentials();
						client.setPendingAccount(null);
						updateMessageBar();
						if (client.getAccounts().getCount() > 1) {
							updatePages(true);
						}
						else {
							showSignIn();
						}
					}
					
					return true;
				}
				else if (id == R.id.menu_replay_last_message) {
					AppGlobals.getMessageManager().stop(); // MessageManager.stop() replays the last played message
					return true;
				}
				else if (id == R.id.menu_clear_notifications) {
					CounterAggregator.INSTANCE.resetAll();
					return true;
				}
			}
		}

		return handleOptionsItem(item);
	}
	
	/**
	 * The first call always invalidates, because menuItems starts null.
	 */
	public void updateMenu() {
		ArrayList<AppBarItem> items = buildMenuItems();
		if ((menuItems == null) || !menuItems.equals(items)) {
			this.menuItems = items;
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void setActive2(boolean value) {
		// The mute state first rebuilds the menu through the helper, then each page gets the
		// value.
		ScreenStateHelper.apply(this, value);
		LoginPanel[] pages = this.pages;
		if (pages != null) {
			for (LoginPanel page : pages) {
				page.setActive(value);
			}
		}
	}
	
	@Override
	protected void onBusyChanged() {
		// A busy change can change whether the screen counts as foreground, so the state is
		// recomputed.
		updateForegroundState(null);
	}
	
	/**
	 * Also runs on a language change and after initial setup returns. It re-localises the title,
	 * the pages, the menu and the message bar. A broken screen fills the error text, while a
	 * working one labels the message bar buttons.
	 */
	@Override
	protected void onStartupComplete() {
		updateTitle();
		LoginPanel[] pages = this.pages;
		if (pages != null) {
			for (LoginPanel page : pages) {
				page.onLocalize();
			}
		}
		
		updateMenu();
		updateMessageBar();
		Strings f = AppGlobals.getNetworkFactory();
		if (isBroken()) {
			TextView errorTextView = this.errorText;
			if (errorTextView != null) {
				try {
					Clickify.applyLinkStyle(errorTextView);
					// 10 dp in pixels; for example a display density of 2.0 gives 20.
					int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, getResources().getDisplayMetrics());
					LogSink coreRuntime = AppGlobals.getCoreRuntime();
					// A system error from the core runtime picks the system-problem text, any
					// other breakage the reinstall text. The %submit_feedback% placeholder becomes
					// a link handled by onSpanClick. Failures while styling are swallowed and
					// leave the text as it was.
					String errorMessage = f.getString((coreRuntime != null) && (coreRuntime.getSystemError() != null) ? "error_system_problem" : "error_reinstall_application");
					errorText.setText(Clickify.clickifyText(errorMessage, "%submit_feedback%", f.getString("report_a_problem"), this));

					Drawable errorIcon = IconHelper.getSizedIcon("ic_error", IconStyle.RED, ListViews.getDimension(R.dimen.notification_icon_size));
					if (errorIcon != null) {
						errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
					}
						
					errorTextView.setCompoundDrawables(null, errorIcon, null, null);
					errorText.setPadding(padding, padding, padding, padding);
					errorText.setCompoundDrawablePadding(padding);
					errorText.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				catch (Throwable ignore) {
				}
			}
		}
		else {
			Clickify.setBorderlessButtonText(cancelButton, f.getString("button_cancel"));
			Clickify.setBorderlessButtonText(signInButton, f.getString("login_sign_in"));
		}
	}
	
	@Override
	protected void onNightModeChanged(boolean active) {
		// Each page reloads so that the new theme's resources apply.
		updateTitle();
		LoginPanel[] pages = this.pages;
		if (pages != null) {
			for (LoginPanel page : pages) {
				page.reload(true);
			}
		}
	}
	
	/**
	 * The bar shows only while the client is offline. An error index of -1 means no error. Views
	 * are filled only when the bar shows, and hiding keeps their last values. The reconnect timer
	 * is re-evaluated after every call, so a shown reconnect countdown keeps ticking.
	 */
	private void updateMessageBar() {
		if (messageBar == null) {
			return;
		}
		
		ClientCore client = AppGlobals.getClient();
		boolean visible = false;
		CharSequence name = "";
		String info = "";
		Drawable icon = null;
		boolean progress = false;
		boolean cancel = false;
		boolean cancelEnabled = true;
		boolean signin = false;
		if ((client != null) && !client.isOnline()) {
			IndexedName error = client.getLastError();
			int code = error.getIndex();
			Strings factory = AppGlobals.getNetworkFactory();
			if (code != -1) {
				visible = true;
				name = error.getName();
				if (ImageUtils.isEmpty(name)) {
					// An error without its own text takes the message for its code, adjusted by
					// the account's customization.
					name = factory.getErrorMessage(code, client.getAccount().getCustomization());
				}

				icon = IconHelper.getIcon("ic_error", IconStyle.RED);
				if (client.isReconnecting()) {
					// The delay is in seconds and is formatted as milliseconds, so a delay of 7 is
					// formatted from 7000; the one-second tick refreshes the countdown.
					info = factory.getString("reconnecting_in") + " " + factory.formatElapsed(client.getReconnectDelay() * 1000) + ".";
					cancel = true;
				}
				else if ((code == 18) || (code == 19) ||
						(code == 21) || (code == 20) ||
						(code == 1) || (code == 2) ||
						(code == 12) ||
						(code == 32) || (code == 33) ||
						(code == 42)) {
					progress = false;
				}
				else {
					progress = false;
					signin = true;
				}
			}
			else if (client.hasAccount()) {
				// Without an error but with an account, signing in shows progress with a cancel
				// button that is disabled while cancelling. Otherwise, unless signing out, the
				// offline state shows with a sign-in button.
				if (client.isSigningIn()) {
					boolean cancelling = client.isCancellingSignIn();
					visible = true;
					name = factory.getString(cancelling ? "cancelling_sign_in" : "signing_in");
					cancelEnabled = !cancelling;
					progress = true;
					cancel = true;
				}
				else if (!client.isSigningOut()) {
					visible = true;
					name = factory.formatContactState(0, 0, true, true, true, false, false);
					icon = IconHelper.getIcon("ic_info", IconStyle.BLUE);
					signin = true;
				}
			}
		}

		if (visible) {
			messageName.setText(name);
			messageName.scrollTo(0, 0);
			messageName.setVisibility(ImageUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
			messageInfo.setText(info);
			messageInfo.scrollTo(0, 0);
			messageInfo.setVisibility(ImageUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
			messageIcon.setImageDrawable(icon);
			messageIcon.setVisibility((icon == null) ? View.GONE : View.VISIBLE);
			messageProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
			cancelButton.setVisibility(cancel ? View.VISIBLE : View.GONE);
			cancelButton.setEnabled(cancelEnabled);
			signInButton.setVisibility(signin ? View.VISIBLE : View.GONE);
		}

		if (visible) {
			// The persistent notification is unbound while the message bar shows, so the two do
			// not show together.
			persistentNotification.bind(null);
		}
				
		messageBar.setShown(visible, isStarted(), null);
		updateReconnectTimer();
	}
	
	static void showSendFailedToast(Contact contact, boolean throttled) {
		// The throttled flag picks the alternative text. %user% is replaced by the highlighted
		// display name, in a white link style unless the light theme is on.
		Svc.showToast(ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString(throttled ? "toast_text_failed_throttled" : "toast_text_failed"), "%user%", ContactNames.getContactDisplayName(contact),
				!AppGlobals.appearance.getLightTheme().getValue().booleanValue() ? R.style.TextStyle_White_Link
				: R.style.TextStyle_Black_Link), null);
	}
	
	/**
	 * Ticks run only while the bar exists, hasDialog() holds, the activity is started or partly
	 * visible, and the client is reconnecting. Starting schedules the first tick in one second and
	 * handleMessage reschedules it. Any other state stops the chain and removes a queued tick.
	 */
	private void updateReconnectTimer() {
		ClientCore client = AppGlobals.getClient();
		if ((messageBar != null) && hasDialog() && (isStarted() || isPartiallyVisible()) && client != null && client.isReconnecting()) {
			if (reconnectTimerRunning) {
				return;
			}
			
			reconnectTimerRunning = true;
			if (handler != null) {
				handler.sendMessageDelayed(handler.obtainMessage(2), 1000L);
			}

			return;
		}

		if (reconnectTimerRunning) {
			reconnectTimerRunning = false;
			if (handler != null) {
				handler.removeMessages(2);
			}
		}
	}
	
	public static void openLocationForHistory(Activity activity, VideoMessage message, Contact contact) {
		// A null contact opens nothing. The message id is passed only when a message is given;
		// request code 40.
		if (contact == null) {
			return;
		}
		
		Intent intent = new Intent(activity, LocationActivity.class);
		if (message != null) {
			intent.putExtra("historyId", message.getId());
		}

		intent.putExtra("contact", contact.toJson().toString());
		activity.startActivityForResult(intent, 40);
	}
	
	private boolean updatePersistentNotification() {
		if (persistentNotification == null) {
			return false;
		}
		
		// The first persistent-notification add-on that reports active after its update is bound.
		// Add-ons after it are not updated on this pass. With none active the holder is unbound
		// and false is returned.
		for (AddOn addOn : AppGlobals.getAddOnRegistry().getAddOnsOfType(AddOnType.PersistentNotification)) {
			addOn.update();
			if (addOn.isActive()) {
				persistentNotification.bind(addOn);
				return true;
			}
		}
		
		persistentNotification.bind(null);
		return false;
	}

	/**
	 * The screen counts as foreground when isForegroundVisible holds, or when it is started and
	 * either partly visible or the tracker reports a visible activity. Only a change acts:
	 * entering resumes the pages and may launch a prompt, and leaving releases the pages.
	 */
	private void updateForegroundState(BooleanHolder finishing) {
		updateReconnectTimer();
		StateViewModel vm = viewModel;
		boolean result = isForegroundVisible();
		if (!result) {
			if (!isStarted() || (!isPartiallyVisible() && !AppGlobals.getLazyHelper().hasVisibleActivity())) {
				result = false;
			}
			else {
				result = true;
			}
		}
		
		if (inForeground == result) {
			return;
		}
		
		inForeground = result;
		if (AppGlobals.getClient() == null) {
			return;
		}
		
		if (result) {
			LoginPanel[] pages = this.pages;
			if (pages != null) {
				for (LoginPanel page : pages) {
					if (true != page.active) {
						page.active = true;
						page.onFocusChanged(page.active);
					}
					
					page.onResume();
				}
			}
			
			onShown();
			if (vm.isSkipAllPermissions() || vm.isDeferStandardPermissions()) {
				// Flags left from an earlier screen are cleared 500 ms later, if still started.
				// Because clearing is delayed, the checks below still see them and skip prompts on
				// this resume.
				AppGlobals.getUiRunner().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isStarted()) {
							viewModel.setSkipAllPermissions(false);
							viewModel.setDeferStandardPermissions(false);
						}
					}
				}, 500);
			}

			boolean done;
			ClientCore client = AppGlobals.getClient();
			if (client == null) {
				done = false;
			}
			else {
				// Permission prompts need a stored account, or a client that does not require the
				// welcome screen.
				if ((client.getAccounts().getCount() > 0) || !client.isWelcomeRequired()) {
					final Runnable proceed = new Runnable() {
						@Override
						public void run() {
							viewModel.setSkipAllPermissions(false);
							requestBackgroundLocation(true);
						}
					};

					if ((AppGlobals.getClient() != null) && !vm.isSkipAllPermissions() && !vm.isDeferStandardPermissions()) {
						ClientCore rightNowClient = AppGlobals.getClient();
						boolean needBackgroundPermission = false;
						if ((rightNowClient != null) && !AppInfo.isCustomBuild()) {
							BaseAccount check = rightNowClient.getAccount();
							if (rightNowClient.isSignedIn() && !check.isMesh()) {
								needBackgroundPermission = true;
							}
						}

						// 0xe is always requested, and 32 is added for a signed-in, non-mesh
						// account outside custom builds. For example 32 | 14 = 46, and 14
						// otherwise.
						int flags = (needBackgroundPermission ? 32 : 0) | 0xe;
						// Busy is raised before the request and dropped again if no request
						// started. The callback runs proceed, which clears the skip flag and asks
						// for background location.
						setBusy(true);
						done = requestUserAuthentication(true, flags, new ActivityResultCallback(this, proceed));
						if (done) {
							vm.setSkipAllPermissions(true);
						}
						else {
							setBusy(false);
						}
					}
					else {
						done = false;
					}
				}
				else {
					done = false;
				}

				// With no permission request started, the background-location screen may be shown
				// instead. Either one started makes finishResume stop.
				if (!done) {
					done = requestBackgroundLocation(true);
				}

				// An overlay is considered on API 29 and up with overlays enabled, while a shift
				// is pending, or during an active dispatch call with PTT buttons listening. The
				// presenter is then called once per account, recorded by the askedForOverlay flag.
				boolean overlayNeeded = false;
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && AppGlobals.getConfig().getEnableOverlays().getValue().booleanValue()) {
					overlayNeeded = true;
				}
				else if (ShiftManagerImpl.INSTANCE.isPending()) {
					overlayNeeded = true;
				}
				else if ((client.getDispatch().getActiveCall() != null) && AppGlobals.getPttButtons().isListening()) {
					overlayNeeded = true;
				}
				
				if (overlayNeeded) {
					OverlayManager.Companion overlay = OverlayManager.Companion;
					if (!overlay.getPresenter().isActive() && !AppGlobals.getCurrentAccount().getBoolean("askedForOverlay", false)) {
						AppGlobals.getCurrentAccount().putBoolean("askedForOverlay", true);
						overlay.getPresenter().hide(this);
					}
				}
			}
			
			if (done && (finishing != null)) {
				finishing.setEnabled(true);
			}

			ActivityTracker tracker = AppGlobals.getLazyHelper();
			ViewFlipper flipper = pageFlipper;
			// The tracker is told that the talk page is visible only when child 2 is shown.
			tracker.setVisible((flipper != null) && (flipper.getDisplayedChild() == 2));
			updatePages(true);
		}
		else {
			releasePages();
		}
	}
	
	/**
	 * Chooses and shows the page that fits the client state. It needs a flipper, hasDialog(), a
	 * non-broken layout and the service binder set in finishCreate. The root stays invisible while
	 * a system error exists, and that visibility change also turns animation off.
	 */
	@SuppressLint("InlinedApi")
	private void updatePages(boolean animate) {
		if ((pageFlipper == null) || !hasDialog() || isBroken()) {
			return;
		}

		if (serviceBinder == null) {
			return;
		}

		updateTitle();

		ClientCore client = AppGlobals.getClient();
		LogSink coreRuntime = AppGlobals.getCoreRuntime();
		boolean isMasterOnly = (coreRuntime != null) && (coreRuntime.getSystemError() != null);
		boolean isInitialized = (client != null) && !isMasterOnly;
		if (isInitialized != (rootLayout.getVisibility() == View.VISIBLE)) {
			rootLayout.setVisibility(isInitialized ? View.VISIBLE : View.INVISIBLE);
			animate = false;
		}

		if (isInitialized) {
			Strings f = AppGlobals.getNetworkFactory();
			int child = pageFlipper.getDisplayedChild();
			boolean showDown = false;
			boolean fadeIn = false;
			String progressText = null;
			
			// While signing in or out with an account, a selection picks the talk page; otherwise
			// the page is at least contacts, and an open talk page falls back to contacts. For
			// example, displayed 2 with no selection gives 1, and displayed 0 gives max(0, 1) = 1.
			if (client.isSigningIn() || client.isSigningOut()) {
				boolean note = client.hasAccount();
				if (note) {
					if (client.getSelection().getContact() != null) {
						child = 2;
					}
					else {
						if (child == 2) {
							child = 1;
						}
					}

					child = Math.max(child, 1);
				}

				// The selection is cleared only when no sign-in is pending, there is no account
				// and the client is not signing out.
				if (!signInPending && !note && !client.isSigningOut()) {
					client.setSelection(null, null, null);
				}

				// Without an account the progress text reads signing in, cancelling or signing
				// out. It is cancellable only while signing in without cancelling.
				if (!note) {
					if (client.isSigningIn()) {
						progressText = f.getString(client.isCancellingSignIn() ? "cancelling_sign_in" : "signing_in");
						fadeIn = !client.isCancellingSignIn();
						showDown = true;
					}
					else {
						progressText = f.getString("signing_out");
					}
				}
			}
			else if (client.isOnline() || signInPending || client.hasAccount()) {
				if (client.getSelection().getContact() != null) {
					child = 2;
				}
				else {
					client.setSelection(null, null, null);
					child = 1;
				}
			}
			else {
				progressText = client.isDownloadingSetup() ? f.getString("initial_setup_downloading") : null;
				child = 0;
			}

			SettingsCatalog config = AppGlobals.getConfig();
			// The screen is kept on only for the talk page with the keep-screen-on setting.
			updateScreenFlags((child == 2) && config.getKeepScreenOn().getValue(), false, false, true);
			animate = animate && isStarted();
			if (AppGlobals.getClient() != null) {
				ViewFlipper flipper = pageFlipper;
				LoginPanel[] pages = this.pages;
				if ((flipper != null) && (pages != null)) {
					int oldChild = flipper.getDisplayedChild();
					// A switch happens when the target differs from the displayed child, or once
					// for the initial animation. Animation also needs the activity to be started.
					if ((child >= 0) && (child < pageFlipper.getChildCount()) && ((child != oldChild) || needsInitialAnimation)) {
						needsInitialAnimation = false;
						long duration = 0;
						Animation in = null;
						Animation out = null;
						if (animate && isStarted()) {
							try {
								// A higher target index slides in from the right and out to the
								// left, for example 1 to 2; a lower one mirrors it. Both run 200
								// ms with deceleration, and a loading failure falls back to no
								// animation.
								int res = (child > pageFlipper.getDisplayedChild()) ? R.anim.ani_in_from_right : R.anim.ani_in_from_left;
								in = AnimationUtils.loadAnimation(this, res);
								res = (child > pageFlipper.getDisplayedChild()) ? R.anim.ani_out_to_left : R.anim.ani_out_to_right;
								out = AnimationUtils.loadAnimation(this, res);
								long length = (int)200.0F;
								in.setDuration(length);
								out.setDuration(length);
								extendPause(length);
								in.setInterpolator(new DecelerateInterpolator());
								out.setInterpolator(new DecelerateInterpolator());
								duration = length;
							}
							catch (Throwable t) {
								in = null;
								out = null;
							}
						}

						pageFlipper.setInAnimation(in);
						pageFlipper.setOutAnimation(out);
						// The new page is made visible and told onShow before the flipper
						// switches, and onAfterShow follows the switch.
						pages[child].setVisible(true);
						pages[child].onShow();
						pageFlipper.setDisplayedChild(child);
						if (oldChild != child) {
							final LoginPanel oldPage = pages[oldChild];
							oldPage.setVisible(false);
							// With animation, the old page's onHide waits for the slide-out
							// duration, so its content stays while it leaves.
							if (duration < 1) {
								oldPage.onHide();
							}
							else {
								SeldezoBaseApplication.getInstance().postDelayedRunnable(new PageHideRunnable(this, oldPage), (int)duration);
							}
						}

						pages[child].onAfterShow();
						updateMenu();
						updateTitle();
						AppGlobals.getLazyHelper().setVisible(child == 2);
					}

					updateKeyInterception();
				}
			}
	
			updateProgressDialog(progressText, showDown, fadeIn);
		}

		updateMessageBar();
		updateActionBar();
		updateMenu();
	}
	
	private void updatePagesOrientation() {
		LoginPanel[] pages = this.pages;
		if ((pages == null) || (rootLayout == null)) {
			return;
		}

		for (LoginPanel page : pages) {
			page.onOrientationChanged(isPortrait());
		}
	}

	/**
	 * First lets stopTransmitIfIdle act for the new page. It then searches the bindings, then the
	 * assignments, then the controller for a button whose name parses as an integer. The first
	 * non-zero one wins, and non-numeric names are skipped through the caught exception. A
	 * non-zero result makes the activity take key events, for example names "abc" and "24" give
	 * 24. A name of "0" counts as none.
	 */
	private void updateKeyInterception() {
		boolean interceptKeys = false;
		stopTransmitIfIdle(false);
		ClientCore client = AppGlobals.getClient();
		if (client != null) {
			int keyCode = 0;
			int test = 0;
			List<HardwarePttButton> buttons = ((com.seldezo.platform.buttons.PttButtonManager)AppGlobals.getPttButtons()).getBindings();
			if (buttons != null) {
				for (int i = 0; (i < buttons.size()) && (test == 0); i++) {
					com.seldezo.client.core.Contact button = buttons.get(i);
					try {
						String info = button.getName();
						if (info == null) {
							info = "";
						}

						test = Integer.parseInt(info);
					}
					catch (Throwable ignore) {
					}
				}
			}

			if (test == 0) {
				List<MediaButton> mediaButtons = ((com.seldezo.platform.buttons.PttButtonManager)AppGlobals.getPttButtons()).getAssignments();
				if (mediaButtons != null) {
					for (int i = 0; (i < mediaButtons.size()) && (test == 0); i++) {
						com.seldezo.client.core.Contact button = mediaButtons.get(i);
						try {
							String info = button.getName();
							if (info == null) {
								info = "";
							}
							
							test = Integer.parseInt(info);
						}
						catch (Throwable ignore) {
						}
					}
				}

				if (test == 0) {
					com.seldezo.client.core.Contact button = AppGlobals.getPttButtons().getController();
					if (button != null) {
						try {
							String info = button.getName();
							if (info == null) {
								info = "";
							}
							
							test = Integer.parseInt(info);
						}
						catch (Throwable ignore) {
						}
					}
					
					keyCode = test;
				}
				else {
					keyCode = test;
				}
			}
			else {
				keyCode = test;
			}

			interceptKeys = keyCode != 0;
		}

		takeKeyEvents(interceptKeys);
	}
	
	@Override
	protected boolean isRestoringState() {
		return true;
	}
	
	@Override
	protected boolean shouldShowToolbar() {
		return true;
	}
	
	protected boolean isDialogActivity() {
		return false;
	}
	
	@Override
	public void postToUi(Runnable runnable) {
		// Runnables go through HandlerPosts tied to this activity.
		HandlerPosts.post(this, runnable);
	}
	
	/**
	 * Marks a kept selection restored, hands the selection to the talk page, then updates the
	 * pages, animated only when started.
	 */
	@Override
	public void onShown() {
		updateSelection();
		if (!hasDialog()) {
			return;
		}
		
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		Contact contact = client.getSelection().getContact();
		DetailsView p = talkPage;
		if (p != null) {
			p.setContact(contact);
		}
		
		updatePages(isStarted());
	}
	
	public void onLanguageChanged() {
		// A language change reruns the same localisation pass as startup.
		onStartupComplete();
	}
	
	@Override
	protected void onPortraitChanged() {
		updatePagesOrientation();
	}
	
	/*
	 * Saves activity state for later use.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Without pages nothing beyond the base state is saved, including the dialog and the
		// permission flags.
		super.onSaveInstanceState(outState);
		LoginPanel[] pages = this.pages;
		if (pages == null) {
			return;
		}
		
		for (LoginPanel page : pages) {
			page.saveState(outState);
		}

		saveDialog(outState);
		StateViewModel s = this.viewModel;
		outState.putBoolean("com.seldezo.skipAllPermissionsOnResume", s.isSkipAllPermissions());
		outState.putBoolean("com.seldezo.deferStandardPermissionsOnResume", s.isDeferStandardPermissions());
	}
	
	/**
	 * Restores activity state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only keys present in the bundle override the view model's values.
		super.onRestoreInstanceState(savedInstanceState);
		StateViewModel s = this.viewModel;
		if (savedInstanceState.containsKey("com.seldezo.skipAllPermissionsOnResume")) {
			s.setSkipAllPermissions(savedInstanceState.getBoolean("com.seldezo.skipAllPermissionsOnResume"));
		}

		if (savedInstanceState.containsKey("com.seldezo.deferStandardPermissionsOnResume")) {
			s.setDeferStandardPermissions(savedInstanceState.getBoolean("com.seldezo.deferStandardPermissionsOnResume"));
		}
	}
		
	/**
	 * Every event goes to each page's onNavigation before the activity reacts to its code. Without
	 * a client or pages nothing happens.
	 */
	@Override
	public void setData(Event event) {
		super.setData(event);
		final ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		int event_code = event.getType2();
		Object o = event.getPayload();
		LoginPanel[] pages = this.pages;
		if (pages == null) {
			return;
		}
		
		for (LoginPanel page : pages) {
			page.onNavigation(event);
		}
		
		switch (event_code) {
		case 0:
			// Event 0 takes its flag as the pending sign-in. Without a pending sign-in and without
			// an account the selection is cleared.
			refreshNetworkCores();
			signInPending = ((FlagEvent)event).flag;
			if (!signInPending && !client.hasAccount()) {
				client.setSelection(null, null, null);
			}
			
			updatePages(true);
			break;
		case 1:
			{
				// Event 1 starts the contact import on the worker when needed and access is
				// enabled, and restores the selection when a sign-in was pending. The first active
				// auto-launch add-on opens with clear-top; only without one is the persistent
				// notification refreshed.
				if (client.needsContactImport() && AccessChecker.Companion.getInstance().isEnabled()) {
					client.runOnWorker(new Runnable() {
						@Override
						public void run() {
							client.importContacts();
						}
					});
				}

				if (signInPending) {
					client.restoreSelection();
				}
				
				updatePages(true);
				boolean showingAutoLaunch = false;
				for (AddOn addOn : AppGlobals.getAddOnRegistry().getAddOnsOfType(AddOnType.AutoLaunch)) {
					addOn.update();
					if (addOn.isActive()) {
						Intent intent = addOn.createIntent();
						intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						showingAutoLaunch = true;
						break;
					}
				}
				
				if (!showingAutoLaunch) {
					updatePersistentNotification();
				}

				signInPending = false;
				if (isStarted()) {
					requestBackgroundLocation(false);
				}

				// When contacts still need importing, the import screen also opens under request
				// 11.
				if (client.needsContactImport() && AccessChecker.Companion.getInstance().isEnabled()) {
					startActivityForResult(ImportUsersActivity.createIntent(this, true, false, null), 11);
				}
			}
			break;
		case 2:
			{
				ResultEvent error = (ResultEvent)event;
				int errorCode = error.getResultCode();
				// Result codes 1, 2 and 42 clear the selection and open the sign-in screen with
				// the code, the payload text and the account as JSON. Any result then updates the
				// pages and ends the pending sign-in.
				if ((errorCode == 2) || (errorCode == 1) || (errorCode == 42)) { 
					client.setSelection(null, null, null);
					Intent intent = new Intent(this, SigninActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("errorCode", errorCode);
					intent.putExtra("errorText", (String)event.getPayload());
					intent.putExtra("context", "error");
					BaseAccount account = error.getAccount();
					intent.putExtra("account", account.toJson().toString());
					intent.putExtra("mesh", account.isMesh());
					startActivity(intent);
				}
			}
			
			updatePages(true);
			signInPending = false;
			refreshNetworkCores();
			break;
		case 6:
		// Events 6, 61 and 62 only rebuild the menu.
		case 61:
		case 62:
			updateMenu();
			break;
		case 7:
			// Statuses or profiles changed, the own one among them: the contacts page's title follows it.
			updateTitle();
			// With a selection, it is restored and the pages are updated.
			if (client.getSelection().getContact() != null) {
				client.restoreSelection();
				updatePages(true);
			}

			break;
		case 104:
			if (isStarted()) {
				Contact contact = (Contact)event.getPayload();
				showToast(AppGlobals.getNetworkFactory().getString("toast_recording_offline_limit_error").replace("%user%", ContactNames.getContactDisplayName(contact)));
			}
			break;
		case 105:
			if (isStarted()) {
				Contact contact = (Contact)event.getPayload();
				showToast(AppGlobals.getNetworkFactory().getString("toast_recording_inbox_limit_error").replace("%user%", ContactNames.getContactDisplayName(contact)));
			}
			break;
		case 15:
		case 52:
			{
				// Event 15 counts one user and shows no toast. Event 52 takes the count from the
				// event and toasts it only above 1, formatted for the locale, for example 1234 as
				// "1,234" in English.
				int users = 1;
				if (52 == event_code) {
					// Several users were added.
					users = event.getCode();
				}
				
				if (users > 1) {
					showToast(AppGlobals.getNetworkFactory().getString("add_contact_added_many").replace("%users%", NumberFormat.getInstance().format(users)));
				}
			}
			break;
		case 33:
			if (isStarted()) {
				Contact contact = (Contact)event.getPayload();
				showToast(AppGlobals.getNetworkFactory().getString("toast_mic_permission_error").replace("%user%", ContactNames.getContactDisplayName(contact)));
			}
			break;
		case 35:
			updateMessageBar();
			updateMenu();
			break;
		case 38:
			TextBuilders.showToast("report_success", this);
			break;
		case 47:
			{
				ContactTimer timer = (ContactTimer)event;
				// An expired timer, or a screen that is not started, leaves the password prompt
				// unshown.
				if (!timer.isExpired() && isStarted()) {
					timer.markDone();
					showChannelPassword(timer.getContact().getName(), false);
				}
			}
			break;
		case 70:
			showToast(AppGlobals.getNetworkFactory().getString("add_channel_added_many").replace("%channels%", NumberFormat.getInstance().format(event.getCode())));
			break;
		case 72:
			updatePages(true);
			break;
		case 74:
			if (isStarted()) {
				TextBuilders.showToast("error_unknown", this);
			}
			
			break;
		case 78:
			if (isStarted()) {
				Contact contact = (Contact)event.getPayload();
				showToast(AppGlobals.getNetworkFactory().getString("toast_recording_device_error").replace("%user%", ContactNames.getContactDisplayName(contact)));
			}
			break;
		case 89:
			{
				int error = event.getCode();
				if (error == 1) {
					TextBuilders.showToast("add_channel_error_does_not_exist", this);
				}
				else if (error == 2) {
					TextBuilders.showToast("add_channel_error", this);
				}
			}
			break;
		case 100:
			// Event 100 refreshes key interception and the menu, and may ask for background
			// location while started.
			updateKeyInterception();
			if (isStarted()) {
				requestBackgroundLocation(false);
			}
			
			updateMenu();
			break;
		case 123:
			{
				ContactSelect select = (ContactSelect)event;
				// While started, the core is told a contact was selected; the event's contents are
				// not read here.
				if (isStarted()) {
					ClientCore core = AppGlobals.getClient();
					if (core != null) {
						core.onContactSelected();
					}
				}
			}
			break;
		case 153:
			// Event 153 is ignored unless started.
			if (!isStarted()) {
				return;
			}
			{
				ContactEvent ev = (ContactEvent)event;
				// The event's item gives the contact and channel user, its text the subchannel and
				// its flag whether the exit prompt's answer is saved.
				EmergencyNotifier.startConfirmExitActivity(this, DismissReason.OTHER, (ev.getContact() != null) ? (Contact)ev.getContact().getContact() : null,
						ev.getText(), (ev.getContact() != null) ? ev.getContact().getChannelUser() : null, ev.getFlag());
			}
			break;
		case 169:
			updatePersistentNotification();
			break;
		case 21:
			// Event 21 takes its enable flag as the pending sign-in.
			signInPending = ((AudioRequest)event).enable;
			updatePages(true);
			updatePersistentNotification();
			break;
		case 22:
			// Events 22 and 23 clear the selection without a pending sign-in or an account, and
			// resume the network cores.
			if (!signInPending && !client.hasAccount()) {
				client.setSelection(null, null, null);
			}
			
			updateMessageBar();
			updatePages(true);
			signInPending = false;
			refreshNetworkCores();
			break;
		case 23:
			if (!signInPending && !client.hasAccount()) {
				client.setSelection(null, null, null);
			}
			
			updatePages(true);
			refreshNetworkCores();
			break;
		case 24:
			refreshNetworkCores();
			break;
		case 25:
			{
				ClientCore client2 = AppGlobals.getClient();
				if (client2 != null) {
					// The screen stays on while started with an outgoing message, otherwise the
					// flag is cleared. updateWindowFlags then restores it for the talk page when
					// the setting asks for it.
					if (isStarted() && (client2.getAudio().getOutgoingMessage() != null)) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}

				updateWindowFlags();
			}
			break;
		case 26:
			// Event 26 invites users into a channel payload; other payloads are ignored.
			if (o instanceof ChannelWithSettings) {
				importUsers((ChannelWithSettings)o);
			}
			
			break;
		default:
			break;
		}
	}
	
	void startCreateAdhocFromInvite(User user) {
		startCreateAdhoc(user);
	}
		
	@Override
	public void refresh() {
		// finishCreate(false) does nothing unless creation is still pending.
		recreateOnThemeChange();
		finishCreate(false);
	}
	
	/**
	 * Returns early until hasDialog() holds, the activity is still starting and the application is
	 * ready, so onPostResume and refresh retry it. A lockedOut sign-in mode finishes the activity.
	 * starting is cleared before the layout loads, so a repeated call does not rebuild it.
	 */
	private void finishCreate(boolean animate) {
		if (!hasDialog() || !starting || !SeldezoBaseApplication.getInstance().isReady()) {
			return;
		}
		
		ClientCore client = AppGlobals.getClient();
		ConfigStore config = AppGlobals.getConfig();
		if (client == null) {
			AppGlobals.getCoreSettings().error("(APP) Can't finish creating");
		}
		else if (((Set)PlugInRegistry.current().getSignInModes().getValue()).contains(SignInMode.lockedOut)) {
			finish();
		}
		else {
			starting = false;
			int time = Clock.NONE;
			long ms = SystemClock.elapsedRealtime();
			ActivitySetup.apply(this, config);
			// Load or init failures are logged and reported, and clearing rootLayout makes
			// isBroken true, which leads to the error layout.
			try {
				((ActivityAppBinding)DataBindingUtil.setContentView(this, R.layout.activity_app)).setModel(viewModel);
				rootLayout = (LinearLayoutEx)findViewById(R.id.root);
			}
			catch (Throwable t) {
				AppGlobals.getCoreSettings().error("Can't load the main screen (" + t.getClass() + "; " + t.getMessage() + ")");
				CrashReporter.recordException2(t);
				rootLayout = null;
			}
			
			if (rootLayout != null) {
				try {
					initLayout();
				}
				catch (Throwable t) {
					AppGlobals.getCoreSettings().error("Can't init the main screen (" + t.getClass() + "; " + t.getMessage() + ")");
					CrashReporter.recordException2(t);
					rootLayout = null;
				}
			}
			
			// On a fresh start in slave mode the about screen opens in a new task without a back
			// button, and this activity finishes.
			if ((savedState == null) && !isBroken() && client.isSlaveMode()) {
				AppGlobals.getCoreSettings().info("App is in slave mode, launching the about screen");
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClassName(SeldezoBaseApplication.getInstance().getPackageName(), AboutActivity.class.getName());
				intent.putExtra("hide_back", true);
				if (!animate) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("no_animation", true);
				}
				
				startActivity(intent);
				finish();
			}
			else {
				if (isBroken()) {
					showErrorLayout();
				}
				else {
					updateFlipperVisibility();
					Intent intent = getIntent();
					handler = new HandlerTimer(this);
					// When the service is not running, a check is queued for 10 seconds later.
					if (!Svc.isRunning()) {
						handler.sendMessageDelayed(handler.obtainMessage(1), 10000L);
					}
					
					if (savedState == null) {
						handleIntent(intent, true);
					}
					
					if (!client.isSelectionRestored()) {
						client.setSelectionRestored(false);
					}
					
					// The receiver listens for the ".ShowContact" action built by
					// getShowContactAction.
					registerReceiver(intentReceiver = new MainActivityReceiver(this), new IntentFilter(getShowContactAction()));
					talkPage.initialize(false);
					refreshNetworkCores();
					SeldezoBaseApplication.registerMainActivity(this);
					ClientCore core = AppGlobals.getClient();
					if (core != null) {
						AppGlobals.getCoreSettings().info("(SVC) Connecting to the service");
						(serviceBinder = new ServiceConnector()).start(this, false);
						Intent launchIntent = getIntent();
						String inviteUrl = launchIntent.getStringExtra("com.seldezo.contactInvitation");
						String[] hashes = launchIntent.getStringArrayExtra("com.seldezo.channelHashes");
						if (inviteUrl != null) {
							core.setContactInvitation(inviteUrl, hashes);
						}
						
						String channelUrl = launchIntent.getStringExtra("com.seldezo.channelConnection");
						if (channelUrl != null) {
							core.setChannelConnection(channelUrl);
						}
						
						// Automatic sign-in happens only on a fresh start, when the launch intent
						// does not disable it, carries an invitation or channel URL, and the core
						// is offline.
						if ((savedState == null) && !launchIntent.getBooleanExtra("com.seldezo.disableAutoSignin", false)
								&& ((inviteUrl != null) || (channelUrl != null)) && !core.isOnline()) {
							core.signIn();
						}
						
						// A second page update runs 100 ms later, after the service connection has
						// started.
						SeldezoBaseApplication.getInstance().postDelayedRunnable(() -> updatePages(true), 100);
					}
					
					updatePagesOrientation();
					for (LoginPanel page : this.pages) {
						page.onInit();
					}
					
					// Pages are shown without animation and then released. updateForegroundState
					// resumes them when the screen counts as foreground.
					updatePages(false);
					releasePages();
				}
				
				onStartupComplete();
				updateTitle();
				AppGlobals.getCoreSettings().info("Activity ui update completed in " + (SystemClock.elapsedRealtime() - ms) + " ms");
				restoreDialog(savedState);
				// The session manager returns the contact of the displayed page, but only while
				// started and with a client that is online or has an account, otherwise null.
				AppGlobals.setSessionManager(() -> {
					Contact contact = null;
					if (isStarted() && (pageFlipper != null) && (this.pages != null)) {
						ClientCore c = AppGlobals.getClient();
						if ((c != null) && (c.isOnline() || c.hasAccount())) {
							int child = pageFlipper.getDisplayedChild();
							if (child >= 0) {
								LoginPanel[] current = this.pages;
								if (child < current.length) {
									contact = current[child].getContact();
								}
							}
						}
					}
					
					return contact;
				});
				OverlayManager.Companion.getPresenter().unregister(getApplicationContext());
				CompositeDisposable old = this.disposables;
				if (old != null) {
					old.dispose();
				}
				
				ActionBarController actionBar = getToolbarController();
				if (actionBar != null) {
					CompositeDisposable disposable = this.disposables = new CompositeDisposable();
					// Plug-in menu-count changes and toolbar state changes are observed on the
					// main thread. Errors go to RxJava's global error handler.
					io.reactivex.rxjava3.core.Observable observable = PlugInRegistry.Companion.getActive().getMenuItemCount()
							.observeOn(AndroidSchedulers.mainThread());
					PlugInMenuConsumer consumer = new PlugInMenuConsumer(this);
					Consumer<Throwable> onError = Functions.ON_ERROR_MISSING;
					Action onComplete = Functions.EMPTY_ACTION;
					disposable.add(observable.subscribe(consumer, onError, onComplete));
					this.disposables.add(actionBar.getStateChanges().observeOn(AndroidSchedulers.mainThread()).subscribe(new ActionBarStateConsumer(this), onError, onComplete));
				}
			}
		}
		
		// Runs even when creation returned early or failed, and the resume work follows only when
		// started.
		updateMenu();
		if (isStarted()) {
			finishResume();
		}
	}
	
	@Override
	public void finish() {
		// Clearing the root first makes isBroken true, so no page update runs while finishing.
		// Finishing while still starting opens any custom plug-in screens, and each is logged by
		// component or by action.
		rootLayout = null;
		super.finish();
		if (starting) {
			Intent[] intents = PlugInRegistry.current().getCustomScreens();
			if (intents.length > 0) {
				AppGlobals.getCoreSettings().info("(APP) Closing to show a custom screen");
				for (Intent intent : intents) {
					ComponentName component = intent.getComponent();
					AppGlobals.getCoreSettings().info("(APP) Opening "
							+ (component != null ? component.getPackageName() + "/" + component.getClassName() : intent.getAction()));
					startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public void finishAfterTransition() {
		// The static reference is reset only when its instance is already gone. finish runs again
		// one second later on the main runner.
		if (getCurrent() == null) {
			currentInstance = null;
		}
		
		super.finishAfterTransition();
		AppGlobals.mainRunner.postDelayed(this::finish, 1000);
	}
	
	/**
	 * Activity was paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Leaving can change the foreground state, and the count subscription ends with the pause.
		updateForegroundState(null);
		Disposable disposable = resumeDisposable;
		if (disposable != null) {
			disposable.dispose();
			resumeDisposable = null;
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Creation that could not finish in onCreate is retried through the application's submit.
		if (starting) {
			SeldezoBaseApplication.getInstance().submit(() -> finishCreate(true));
		}
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public void onResume() {
		super.onResume();
		int time = Clock.NONE;
		long ms = SystemClock.elapsedRealtime();
		// The resume work waits until creation has finished, and finishCreate starts it itself
		// when started.
		if (!starting) {
			finishResume();
		}
		
		AppGlobals.getCoreSettings().info("(PERF) App screen onResume done in " + (SystemClock.elapsedRealtime() - ms));
		Disposable disposable = resumeDisposable;
		if (disposable != null) {
			disposable.dispose();
		}
		
		// Count changes within 15 ms of each other produce a single update on the main thread.
		resumeDisposable = CounterAggregator.INSTANCE.getTotalCounts()
				.debounce(15L, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new NotificationCountConsumer(this), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION);
	}
	
	/**
	 * The user is leaving the app.
	 */
	@Override
	protected void onUserLeaveHint() {
		AppGlobals.getCoreSettings().info("User leaves the app");
		ClientCore client = AppGlobals.getClient();
		if (client != null) {
			// Uses the leaving rules of stopTransmitIfIdle, which consult settingsOpen before it
			// is reset here.
			stopTransmitIfIdle(true);
			client.setVisibleTab(null);
		}

		settingsOpen = false;
	}
	
	void updateTitle() {
		setTitle(getPageTitle());
		setToolbarTitle(getDescriptionText());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		LoginPanel page = getCurrentPage();
		if ((page != null) && page.onContextItemSelected(item)) {
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity while starting; otherwise the current page may consume it
		// before the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (starting) {
				finish();
				return true;
			}
			
			LoginPanel page = getCurrentPage();
			if ((page != null) && page.onBack()) {
				return true;
			}
			
			return super.onKeyDown(keyCode, event);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LoginPanel[] pages = this.pages;
		if (pages != null) {
			for (LoginPanel page : pages) {
				page.onLowMemory();
			}
		}
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (menu != null) {
			LoginPanel page = getCurrentPage();
			if (page != null) {
				page.onMenuOpened();
			}
		}
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent, false);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		LoginPanel page = getCurrentPage();
		if (page != null) {
			page.onMenuClosed();
		}
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		LoginPanel page = getCurrentPage();
		if (page != null) {
			page.onMenuClosed();
		}
		super.onPanelClosed(featureId, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from menuItems on each prepare, in list order, with icons turned
		// into action bar buttons. Plug-ins then add their own items.
		menu.clear();
		if (menuItems == null) {
			menuItems = buildMenuItems();
		}

		for (AppBarItem a : menuItems) {
			MenuItem menuItem = menu.add(Menu.NONE, a.getId(), menu.size(), a.getText());
			menuItem.setShowAsAction(a.getMode());
			if (a.getIcon() != null) {
				addActionBarButton(menuItem, false, true, a.getIcon(), IconStyle.APPBAR, a.getButtonEvents());
			}
		}
		PlugInManager pluginManager = PlugInRegistry.Companion.getMenuHandler();
		pluginManager.prepareMenu(menu);
		return true;
	}
	
	@Override
	public CharSequence onCreateDescription() {
		return getDescriptionText();
	}
	
	public static void openTalkScreen(String id, String version, ChannelUser user, ContentKind select) {
		// A started instance opens the talk page directly. Otherwise the extras go on the launch
		// intent, and handleIntent turns the user name and roles back into a ChannelUser.
		if (ImageUtils.isEmpty(id)) {
			return;
		}
		
		MainActivity activity = getCurrent();
		if ((activity != null) && activity.isStarted()) {
			activity.openTalkById(id, version, user, select);
		}
		else {
			Intent intent = SeldezoBaseApplication.createLaunchIntent();
			intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.seldezo.openTalkScreen", true);
			intent.putExtra("com.seldezo.id", id);
			intent.putExtra("com.seldezo.subchannel", version);
			if (user != null) {
				intent.putExtra("com.seldezo.channelUser", user.getName());
				intent.putExtra("com.seldezo.channelUserRoles", user.getRoles());
			}
			
			intent.putExtra("com.seldezo.contactSelectionSource", select);
			SeldezoBaseApplication.getInstance().startActivity(intent);
		}
	}
	
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// Entering or leaving multi-window mode can change whether the screen counts as
		// foreground.
		updateForegroundState(null);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int time = Clock.NONE;
		long ms = SystemClock.elapsedRealtime();
		viewModel = new ViewModelProvider(this).get(StateViewModel.class);
		starting = true;
		needsInitialAnimation = true;

		// A previous instance is finished and this one becomes current before super.onCreate runs.
		// finishCreate may return early here and complete later from onPostResume.
		MainActivity main = getCurrent();
		if (main != null) {
			main.finish();
		}

		currentInstance = new WeakReference<MainActivity>(this);
		super.onCreate(savedInstanceState);
		setActionBarVisible(false);
		updateTitle();
		savedState = savedInstanceState;
		finishCreate(true);
		AppGlobals.getCoreSettings().info("(PERF) App screen onCreate done in " + (SystemClock.elapsedRealtime() - ms));
	}
		
	@Override
	public void onDestroy() {
		// A newer instance may already be current, so the static reference and the session manager
		// are cleared only for the current one.
		MainActivity main = getCurrent();
		boolean currentController = (main == this);
		
		SeldezoBaseApplication.removeListener(this);
		if (currentController) {
			currentInstance = null;
		}
		
		BroadcastReceiver receiver = intentReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
			intentReceiver = null;
		}

		if (currentController) {
			AppGlobals.setSessionManager(null);
		}
		CompositeDisposable disposable = disposables;
		if (disposable != null) {
			disposable.dispose();
		}
		
		LoginPanel[] pages = this.pages;
		if (pages != null) {
			for (int i = 0, l = pages.length; i < l; i++) {
				pages[i].onDestroy();
			}
			
			this.pages = null;
		}
		
		rootLayout = null;
		errorText = null;
		pageFlipper = null;
		messageBar = null;
		messageName = null;
		messageInfo = null;
		messageIcon = null;
		messageProgress = null;
		cancelButton = null;
		signInButton = null;
		accountsPage = null;
		contactsPage = null;
		talkPage = null;
		// Only the queued service check is removed here; the reconnect tick stops in
		// updateReconnectTimer after super.onDestroy, since messageBar is null by then.
		if (handler != null) {
			handler.removeMessages(1);
		}

		dismissDialogs();
		// Only the current instance stops a transmission with the leaving rules, pauses both
		// network cores and saves the accounts.
		if (currentController) {
			ClientCore client = AppGlobals.getClient();
			if (client != null) {
				stopTransmitIfIdle(true);
				NetworkCore.PrimaryNetworkCore.getInstance().pausePrimary(true);
				NetworkCore.SecondaryNetworkCore.getInstance().pausePrimary(true);
				client.getAccounts().save();
			}
		}

		super.onDestroy();
		updateReconnectTimer();
		serviceBinder = null;
	}
	
	/*
	 * An activity has finished its interactions.
	 */
	@Override
	@SuppressLint("InlinedApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppState.getLogger().info("(BASE) Got result " + resultCode + " from " + requestCode);
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// Request code 27 is fully handled here and is never passed to the current page. A
		// cancelled result re-enables permission prompts, and any other result marks the tracking
		// screen as shown.
		if (requestCode == 27) {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == RESULT_CANCELED) {
				viewModel.setSkipAllPermissions(false);
			}
			else {
				if (!Permissions.hasFineLocationPermission()) {
					AppGlobals.getCoreSettings().info("(LOCATION) The user has declined access to location");
				}
				else if (!Permissions.hasBackgroundLocationPermission()) {
					AppGlobals.getCoreSettings().info("(LOCATION) The user has declined access to background location");
				}

				AppGlobals.getCurrentAccount().putBoolean("backgroundLocationTrackingShown", true);
			}

			return;
		}
		
		// The current page handles any other result first. Result code 14, whatever the request,
		// adds the named channel with its analytics source, defaulting to UNKNOWN, and returns
		// without the base call.
		LoginPanel page = getCurrentPage();
		if ((page == null) || !page.onActivityResult(requestCode, resultCode, data)) {
			if (resultCode == 14) {
				if (data != null) {
					String name = data.getStringExtra("com.seldezo.name");
					AnalyticsEvent.ChannelSource context = (AnalyticsEvent.ChannelSource)data.getSerializableExtra("context");
					if (context == null) {
						context = AnalyticsEvent.ChannelSource.UNKNOWN;
					}
						
					if (!ImageUtils.isEmpty(name)) {
						client.addChannel(name, "", false, context);
					}
				}
				
				return;
			}
			
			// Setup (26) returning unconfigured finishes the activity. Welcome (1) with the
			// welcome screen required and still no account finishes it, and with an account it
			// signs in with the default one. Request 25 refreshes key interception.
			if (requestCode == 26) {
				if (!client.getBranding().isConfigured()) {
					finish();
					return;
				}
				
				onStartupComplete();
			}
			else if (requestCode == 1) {
				if (client.isWelcomeRequired() && (client.getAccounts().getCount() < 1)) {
					AppState.getLogger().error("(BASE) Got result from welcome screen but no accounts are present, closing activity");
					finish();
					return;
				}
				
				if (client.isWelcomeRequired()) {
					BaseAccount account = (BaseAccount) client.getAccounts().getDefault();
					if (account != null) {
						client.signInWith(account, null);
					}
				}
			}
			else if (requestCode == 25) {
				updateKeyInterception();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AppGlobals.getCoreSettings().info("Device configuration changed");
		super.onConfigurationChanged(newConfig);
		// The menu rebuild is posted, so it runs after the configuration change has been applied.
		// It is skipped before the handler exists.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateMenu();
				}
			});
		}
	}
	
	/**
	 * Handles the delayed service check and the reconnect timer.
	 */
	@Override
	public void handleMessage(Message msg) {
		int code = msg.what;
		// Message 1 runs the service check on the worker thread, provided hasDialog() holds and a
		// client exists.
		if (code == 1) {
			if (hasDialog()) {
				final ClientCore client = AppGlobals.getClient();
				if (client == null) {
					return;
				}
				
				client.runOnWorker(new Runnable() {
					public void run() {
						ClientCore.checkService(client);
					}
				});
			}
			
			return;
		}
		
		// Message 2 reschedules itself while the reconnect timer runs, and each tick refreshes the
		// message bar.
		if (code == 2) {
			if (reconnectTimerRunning) {
				if (handler != null) {
					handler.sendMessageDelayed(handler.obtainMessage(2), 1000L);
				}
			}
			
			updateMessageBar();
		}
	}

	/**
	 * Resumes both network cores; onDestroy pauses them.
	 */
	private void refreshNetworkCores() {
		NetworkCore.PrimaryNetworkCore.getInstance().resumePrimary(true);
		NetworkCore.SecondaryNetworkCore.getInstance().resumePrimary(true);
	}
	
	@Override
	protected void onStorageGranted() {
		final ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		
		// Notification settings are updated before the storage reload is queued on the worker.
		NotificationSettingsHelper.updateNotificationSettings(TimerManager.getInstance().getState());
		client.runOnWorker(new Runnable() {
			public void run() {
				ClientCore.reloadStorage(client);
			}
		});
	}

	@Override
	protected void onContactsGranted() {
		ClientCore client = AppGlobals.getClient();
		// Contacts are synced only for an unrestricted client.
		if ((client == null) || client.isRestricted()) {
			return;
		}
		
		Svc.getInstance().syncContacts();
	}

	@Override
	protected void onFineLocationGranted() {
		Svc.getInstance().startLocationUpdates();
	}
	
	/**
	 * Processes a click on an info panel element.
	 */
	@Override
	public void onSpanClick(String link, View text) {
		// Only the %submit_feedback% link from the error text acts, opening the problem report
		// under request 25.
		if ((link != null) && link.equals("%submit_feedback%")) {
			Intent intent = new Intent(this, ReportProblemActivity.class);
			startActivityForResult(intent, 25);
		}
	}

	/**
	 * Repeated calls with the same value are ignored. Showing hides the flipper and the action bar
	 * and schedules its own end two seconds later.
	 */
	private void showTransientState(boolean transient2) {
		if (transientVisible == transient2) {
			return;
		}
		
		transientVisible = transient2;
		updateFlipperVisibility();
		if (transient2) {
			SeldezoBaseApplication.getInstance().postDelayedRunnable(new Runnable() {
				@Override
				public void run() {
					showTransientState(false);
					updateFlipperVisibility();
				}
			}, 2000);
		}
	}
	
	/**
	 * The flipper and the action bar stay hidden while starting or during the transient state.
	 */
	private void updateFlipperVisibility() {
		if (pageFlipper == null) {
			return;
		}
		
		setActionBarVisible(!starting && !transientVisible);
		pageFlipper.setVisibility(starting || transientVisible ? View.INVISIBLE : View.VISIBLE);
	}
	
	private boolean showSignIn() {
		// Opens sign-in in mesh and welcome mode under request 1, so its result takes the welcome
		// branch of onActivityResult.
		Intent signInIntent = new Intent(this, SigninActivity.class);
		signInIntent.putExtra("mesh", true);
		signInIntent.putExtra("context", "accounts_no_accounts");
		signInIntent.putExtra("welcome", true);
		return startActivityForResultChecked(signInIntent, 1);
	}
}
