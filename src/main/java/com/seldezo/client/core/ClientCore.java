package com.seldezo.client.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.chat.item.ChatItem;
import app.chat.item.RecentsManager;
import app.events.Event;
import app.history.HistoryManager;
import app.history.ImageMessage;
import app.history.MessageItem;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;
import app.session.ObjectArrayList;
import app.transport.api.Authenticator;
import app.transport.api.Codec;
import app.transport.api.Session;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.accounts.AccountManager;
import com.seldezo.client.core.emergency.EmergencyManager;
import com.seldezo.client.core.packet.ErrorEvent;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.client.core.packet.UpdateRequest;
import com.seldezo.core.ActionSink;
import com.seldezo.core.ConnectionParams;
import com.seldezo.core.EventHub;
import com.seldezo.core.EventListener;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AppGlobals;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The object the UI talks to: it holds the signed-in account, the server session, the roster and
 * the message state, and runs all client work on one worker thread (runWhenReady). Requests to
 * the server are the packet classes of this package; the sign in is LoginServerConnector.
 */
public class ClientCore implements EventHub, com.seldezo.core.AccountSigner {

	/** Forwards session list updates to the core; the nested name keeps the owner under each name its tasks read. */
	public final class ClientListener {
		public final ClientCore core = ClientCore.this;
		public final ClientCore clientCore = ClientCore.this;
		public final ClientCore client = ClientCore.this;

		public void onSessionTimer(HistoryManager session, long id) {
			if (session == core.activeSession) {
				core.onTimer(session.toString(), id);
			}
		}
	}

	/** Context of one sign in or config operation. */
	public final class OperationContext {
		public final ClientCore core = ClientCore.this;
		public final ClientCore clientCore = ClientCore.this;
	}

	/** The relay's callbacks for the server session: pushed commands, audio and the pipe's state act on the core. */
	public final class SessionListener implements app.expiry.SessionListener {
		public final ClientCore client = ClientCore.this;

		/** A pushed command: a status payload (contact or channel) goes to StatusUpdateTask on the worker. */
		@Override
		public void onPacket(boolean incoming, app.expiry.VoiceConnection connection, app.expiry.ProtocolParser packet, JSONObject json) {
			String command = json != null ? json.optString("command") : "";
			if ("status_update".equals(command)) {
				runWhenReady(StatusUpdateTask.obtain(ClientCore.this, json));
			} else if ("text_message".equals(command) || "channel_text_message".equals(command) || "alert".equals(command) || "channel_alert".equals(command)
					|| "image".equals(command)) {
				String from = packet.getUsername();
				runWhenReady(() -> receiveText(command.startsWith("channel") || json.optBoolean("channel") ? contacts.findContactByName(from) : contacts.findUser(from), json));
			} else if ("send_location".equals(command)) {
				// A pushed location takes the incoming path that the active emergencies' locations take.
				String from = packet.getUsername();
				Contact contact = json.optBoolean("channel") ? contacts.findContactByName(from) : contacts.findUser(from);
				if (contact != null) {
					sendJsonMessage(json, contact, null, false);
				}
			} else if ("message".equals(command)) {
				// A pushed voice message queues the incoming message that the audio frames (onData) feed; it ends once they stop (idle).
				// Queued here, on the relay's thread, before its first frame comes (onData finds no message for a frame before it).
				String from = packet.getUsername();
				receiveVoice(json.optBoolean("channel") ? contacts.findContactByName(from) : contacts.findUser(from), json);
			} else if ("conversation_update".equals(command)) {
				// A change to an ad-hoc group (members in or gone, its name) goes to the ad-hoc controller; one that names
				// this user among the new users of a group not yet held is the invitation to it.
				String[] added = app.session.JsonUtils.toStringArray(json.opt("new_users"), 5);
				boolean invited = contacts.findConversation(json.optString("id", "")) == null && added != null
						&& java.util.Arrays.stream(added).anyMatch(name -> Contact.namesEqual(name, getOwnUsername()));
				runWhenReady(() -> { if (invited) adhocConversations.receiveInvitation(json); else adhocConversations.handleConversationUpdate(incoming, packet, json); });
			} else if ("emergency_start".equals(command) || "emergency_end".equals(command)) {
				// A pushed emergency of a channel goes to the emergency manager, with its author as the active emergencies' list gives it.
				Contact channel = contacts.findChannel(packet.getUsername());
				app.roster.ChannelUser author = app.roster.ChannelUser.Companion.createDetailed(json.optString("author"), json.optString("author_full_name"), 0, 0, null, null);
				runWhenReady(() -> {
					if (command.endsWith("start")) statusStore.handleRemoteStart(json, channel, author);
					else statusStore.handleRemoteEnd(json, channel, author);
				});
			} else if ("call_update".equals(command) || "call_taken".equals(command) || "call_ended".equals(command)) {
				// A pushed change to a dispatch channel's calls goes to the dispatch plug-in, with the channel that sent it.
				Contact channel = contacts.findChannel(packet.getUsername());
				runWhenReady(() -> ((com.seldezo.client.core.dispatch.CallEnvironment) com.seldezo.platform.App.getCallEnvironment()).onCallCommand(command, json, channel));
			}
		}

		/** A pushed text, call alert or image from a contact (or in a channel) of the roster goes to the incoming text, alert or image handler, which stores and shows it. */
		private void receiveText(Contact contact, JSONObject json) {
			com.seldezo.client.core.incoming.MessageEnvironment env = AppGlobals.getRoster();
			if (env == null || contact == null) {
				return;
			}
			chat.messages.Message message = new com.seldezo.client.core.incoming.MessageFactory(contacts, env).create(json, contact, null, false);
			if (message instanceof com.seldezo.client.core.incoming.ImageMessage) {
				new com.seldezo.client.core.incoming.ImageMessageHandler(env, AppGlobals.getContactList(), null, null, app.history.MessageFactory.DefaultMessageFactory.INSTANCE)
						.accept((com.seldezo.client.core.incoming.ImageMessage) message);
			} else if (message instanceof com.seldezo.client.core.incoming.MessageDetails && json.optString("command").endsWith("alert")) {
				new com.seldezo.client.core.incoming.AlertHandler(env).accept((com.seldezo.client.core.incoming.MessageDetails) message);
			} else if (message != null) {
				new com.seldezo.client.core.incoming.TextMessageHandler(env).accept(message);
			}
		}

		private void receiveVoice(Contact contact, JSONObject json) {
			com.seldezo.client.core.incoming.MessageEnvironment env = AppGlobals.getRoster();
			if (env == null || contact == null) {
				return;
			}
			if (new com.seldezo.client.core.incoming.MessageFactory(contacts, env).create(json, contact, null, false) instanceof chat.messages.ContactMessage voice) {
				talkState.getTrackedCount(voice);
			}
		}

		@Override
		public void onData(int kind, int id, byte[] data) { talkState.onPacket(kind, id, data); }

		/** The contact list changed on the server. */
		@Override
		public void onDisconnect() { runWhenReady(ClientCore.this::syncContacts); }

		/** The relay is unreliable: the session goes on over TCP. */
		@Override
		public void onReconnect() { runWhenReady(new UdpRelayDisabler(this)); }

		/** The supernode stopped answering: the session is offline (the server can't be reached) until it is connected again later. */
		@Override
		public void onStop() { connectionState.setState(1); online = false; lastError.set(9, null); onUnexpectedError(); }

		@Override
		public ServerAddress createResponse(app.expiry.ProtocolParser packet, JSONObject json) { return null; }

		@Override
		public ServerAddress getPending() { return serverSession.getServerAddress(); }

		@Override
		public boolean handlePacket(app.expiry.ProtocolParser packet, JSONObject json) { return false; }

		@Override
		public boolean isActive() { return signingOut; }

		@Override
		public boolean isBusy() { return false; }

		@Override
		public boolean isSupported(String name) { return false; }

		@Override
		public void onClose() { }

		@Override
		public void onError(String message) { LogKt.logWarning("(SN) " + message); }

		@Override
		public void onOpen() { }

		@Override
		public void onReady() { }

		@Override
		public void onTimeout() { }
	}

	/** Result of a message notification. */
	public final class NotifyCallback {
		public final ClientCore core = ClientCore.this;
	}

	/** Delivery of queued audio packets. */
	public final class PacketCallback {
		public final ClientCore core = ClientCore.this;
	}

	/** Runs work on the core's worker. */
	public final class CoreExecutor {
		public final ClientCore core = ClientCore.this;
	}

	/** State of the current sign in. */
	public static final class LoginState {
		private boolean pending;
		private boolean retrying;
		private String error;

		public synchronized boolean isPending() { return pending; }
		public synchronized boolean isRetrying() { return retrying; }
		public synchronized String getError() { return error; }
		public synchronized void setError(String error) { this.error = error; }
		public synchronized void start() { pending = true; retrying = false; error = null; }
		public synchronized void retry() { retrying = true; }
		public synchronized void complete() { pending = false; retrying = false; }
	}

	/** The network the session is signed in to. */
	public static final class NetworkSettings {
		private String current;

		public synchronized String getCurrent() { return current; }
		public synchronized void setCurrent(String current) { this.current = current; }
	}

	private static volatile Session session;
	private static volatile Session signingKey;
	private static Object rsaKeyPair;

	public final ConfigProvider config;
	private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> pendingWork = new ArrayList<>();
	private boolean ready;

	public final LoginState loginState = new LoginState();
	public final NetworkSettings networkSettings = new NetworkSettings();
	public final ConnectionState connectionState = new ConnectionState();
	public final ContactList contacts = new ContactList();
	public final ServerSession serverSession = new ServerSession();
	public final MessageManager talkState;
	public RecentsManager messageSink;
	public HistoryManager activeSession;
	public String currentUsername = "";
	public app.device.TaskExecutor scheduler;

	private final AccountManager accounts;
	private BaseAccount account;
	private BaseAccount pendingAccount;
	private final ChannelRef selection = new ChannelRef();
	private ChannelRef workQueue = new ChannelRef();
	private final PendingItemQueue pendingItems = new PendingItemQueue();
	private EmergencyManager statusStore;
	private final Map<String, Integer> channelVolumes = new HashMap<>();
	private final IndexedName lastError = new IndexedName();
	private List<ServerAddress> channels = new ArrayList<>();
	private Codec mediaKey;
	private String authToken;
	private String statusText;
	private String visibleTab;
	private int offlineMessageDuration;
	private int status = 2;
	private long reconnectAt;
	private boolean signedIn;
	private boolean signingIn;
	private boolean signingOut;
	private boolean cancellingSignIn;
	private boolean signedOut;
	private boolean autoSignIn = true;
	private boolean fetchingConfig;
	private boolean background;
	private boolean busy;
	private boolean online;
	private boolean liveMessages;
	private boolean solo;
	private boolean selectionRestored;
	private boolean voxActive;
	private boolean paused;
	private UpdateRequest pendingUpdate;

	public ClientCore(ConfigProvider config, EventListener listener) {
		this.config = config;
		if (listener != null) {
			listeners.add(listener);
		}
		this.accounts = new AccountManager(AppGlobals.getConfig().getSnapshot());
		// The stored accounts: setInitialAccount takes the first, which a restart signs in again.
		this.accounts.reload();
		this.talkState = new MessageManager(this);
	}

	// --- threading -------------------------------------------------------------------------

	/** Called once the platform services are set; queued work starts running then. */
	public void init(Context context) {
		List<Runnable> queued;
		synchronized (pendingWork) {
			ready = true;
			queued = new ArrayList<>(pendingWork);
			pendingWork.clear();
		}
		statusStore = new EmergencyManager(this);
		addListener(statusStore);
		messageSink = new RecentsManager(this);
		for (Runnable r : queued) {
			worker.execute(r);
		}
	}

	/** Runs the task on the client's worker thread, after init. */
	public void runWhenReady(Runnable task) {
		synchronized (pendingWork) {
			if (!ready) {
				pendingWork.add(task);
				return;
			}
		}
		worker.execute(task);
	}

	public void runOnWorker(Runnable task) { runWhenReady(task); }

	public void execute(Runnable task) { runWhenReady(task); }

	public void executeTask(Runnable task) { runWhenReady(task); }

	public void runAsync(Runnable task) { runWhenReady(task); }

	public void postDelayedRunnable(Runnable task) { mainHandler.post(task); }

	public boolean isReady() {
		synchronized (pendingWork) {
			return ready;
		}
	}

	public boolean isRunning() { return isReady() && !worker.isShutdown(); }

	// --- events ----------------------------------------------------------------------------

	public void postEvent(Event event) {
		if (event != null) {
			for (EventListener l : listeners) {
				l.onEvent(event);
			}
		}
	}

	@Override
	public void post(Event event) { postEvent(event); }

	@Override
	public void addListener(EventListener l) {
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	@Override
	public void removeListener(EventListener l) { listeners.remove(l); }

	public void handleEvent(Event event) { postEvent(event); }

	public static void dispatchEvent(ClientCore core, Event event) { core.postEvent(event); }

	/** Posts the change of one history item, as the changed item of a history update. */
	public static void dispatchEvent(ClientCore core, MessageItem item) {
		core.postEvent(new com.seldezo.client.core.packet.HistoryUpdateEvent(null, null, new Object[] { item }));
	}

	public void notifyContactChanged(Contact contact) {
		notifyContactChanged(true, contact);
	}

	public void notifyContactChanged(boolean all, Contact contact) {
		postEvent(new StatusFilter(all, contact, false, connectionState.getState()));
	}

	public void notifyReset() {
		postEvent(new StatusFilter(true, true, false, connectionState.getState()));
	}

	public void refreshOnUiThread() { mainHandler.post(this::notifyReset); }

	public static void refreshAll(ClientCore core) { core.notifyReset(); }

	public static void processUpdates(ClientCore core, Object[] added, Object[] changed) { core.notifyReset(); }

	public void showMessageErrorAlert() { postEvent(new Event(39)); }

	public void clearListener() { connectionState.setContext(null); }

	// --- static keys -----------------------------------------------------------------------

	public static Session getSession() { return session; }

	public static Session getSigningKey() { return signingKey; }

	public static Object getRSAKeyPair() { return rsaKeyPair; }

	public static void setKeys(Session sessionKey, Session signing) {
		session = sessionKey;
		signingKey = signing;
	}

	// --- account and sign in ---------------------------------------------------------------

	/** The signed-in account, or an empty one while there is none (callers read it without a null check). */
	public BaseAccount getAccount() { return account != null ? account : noAccount; }

	private final BaseAccount noAccount = new BaseAccount();

	public BaseAccount getActiveAccount() { return account; }

	public BaseAccount getCurrentAccount() { return account != null ? account : pendingAccount; }

	public AccountManager getAccounts() { return accounts; }

	public boolean hasAccount() { return account != null; }

	public boolean hasOfflineAccount() { return account != null && !signedIn; }

	public void setPendingAccount(BaseAccount a) { pendingAccount = a; }

	public static void setInitialAccount(ClientCore core) {
		BaseAccount first = (BaseAccount) core.accounts.getDefault();
		if (first != null && core.account == null) {
			core.account = first;
			core.currentUsername = first.getUsername();
		}
	}

	public String getOwnUsername() { return account != null ? account.getUsername() : ""; }

	public String getUsername() { return getOwnUsername(); }

	/** The network URL of the current account, "" when there is none. */
	public String getNetworkUrl() { return account != null ? account.getNetworkUrl() : ""; }

	public String getUserName() { return getOwnUsername(); }

	public String getCurrentUserName() { return getOwnUsername(); }

	public String getActiveUserName() { return getOwnUsername(); }

	public String getAccountName() { return getOwnUsername(); }

	public String getCurrentSender() { return getOwnUsername(); }

	public String getCurrentSpeakerName() { return getOwnUsername(); }

	/** Whether password is the signed-in account's password (as typed, or as the sign in sends it). */
	public boolean isOwnUser(String password) {
		String current = account != null ? account.getAuthToken() : null;
		return !com.seldezo.platform.ImageUtils.isEmpty(current) && (current.equals(password) || current.equals(app.session.StringUtils.encode(password)));
	}

	public void setUsername(String username) {
		if (pendingAccount == null) {
			pendingAccount = new BaseAccount();
		}
		pendingAccount.setUsername(username);
	}

	/** The status message editor's OK: the account's status message (null for none), sent with the current status. */
	public void setPassword(String text) {
		accounts.customStatusSetting().setValue(text != null ? text : "");
		scheduleUpdate(status, solo);
	}

	public String getAuthToken() { return authToken; }

	public boolean isSignedIn() { return signedIn; }

	public boolean isLoggedIn() { return signedIn; }

	public boolean isSigningIn() { return signingIn; }

	public boolean isSigningOut() { return signingOut; }

	public boolean isCancellingSignIn() { return cancellingSignIn; }

	public boolean isSignInPending() { return loginState.isPending(); }

	public boolean isSignInRequested() { return pendingAccount != null || loginState.isPending(); }

	/** false drops the pending sign-in (account and state); true marks a sign-in as started. */
	public void setSignInRequested(boolean requested) {
		if (requested) {
			loginState.start();
		} else {
			pendingAccount = null;
			loginState.complete();
		}
	}

	/** Extras kept for the next sign-in; null clears them. */
	private android.os.Bundle signInExtras;

	public void setSignInExtras(android.os.Bundle extras) { signInExtras = extras; }

	public boolean isAutoLogin() { return autoSignIn; }

	public void setAutoSignIn(boolean value) { autoSignIn = value; }

	public void setSignedOut(boolean value) { signedOut = value; }

	public boolean isStarting() { return signingIn && !signedIn; }

	public boolean isDownloadingSetup() { return fetchingConfig; }

	public void setFetchingConfig(boolean value) { fetchingConfig = value; }

	public void onConfigFetched() { postEvent(new Event(72)); }

	/** Signs in with the current or pending account; a plug-in's sign-in (AccountServiceImpl.signInAction) runs instead while it is set. */
	public void signIn() {
		kotlin.jvm.functions.Function0<kotlin.Unit> pluginSignIn = com.seldezo.core.AccountServiceImpl.getSignInAction();
		if (pluginSignIn != null) {
			pluginSignIn.invoke();
			return;
		}
		BaseAccount a = pendingAccount != null ? pendingAccount : account;
		if (a != null) {
			login(a);
		}
	}

	public void login(BaseAccount a) {
		runWhenReady(() -> doLogin(a));
	}

	private void doLogin(BaseAccount a) {
		// A session that the network's loss dropped (state 0), or the server's (offline), signs in again.
		if (signedIn && online && a == account && connectionState.getStatus() != 0) {
			return;
		}
		boolean resumed = signedIn && a == account;
		signingIn = true;
		cancellingSignIn = false;
		loginState.start();
		postEvent(new Event(72));
		LoginServerConnector connector = new LoginServerConnector(this);
		LoginServerConnector.Result result = connector.login(a, !com.seldezo.platform.ImageUtils.isEmpty(a.getAuthToken()) ? a.getAuthToken() : null);
		signingIn = false;
		if (result.error == null) {
			// The signed-in account is left once another one's sign in has succeeded.
			if (account != null && !account.isSameAccount(a)) {
				disconnectNow();
				closeAccountStores();
			}
			account = a;
			pendingAccount = null;
			currentUsername = a.getUsername();
			authToken = result.token;
			serverSession.set(result.address, null);
			networkSettings.setCurrent(result.network);
			signedIn = true;
			online = true;
			signedOut = false;
			openAccountStores(a);
			// Connecting: connected once the session has subscribed (startSession).
			connectionState.setState(1);
			loginState.complete();
			lastError.clear();
			accounts.setAccount(a);
			// The stored entry gets the account's id (getHost) when it is added; the signed-in account carries the same one.
			BaseAccount stored = accounts.findAccount(a);
			if (a.getHost() == null && stored != null) a.setDeviceId(stored.getHost());
			// The account settings (history retention and limits, status, muted) act on the signed-in account.
			accounts.setDefaultAccount(a);
			accounts.save();
			// The backup servers the login server names (profile host among them) join the network's configuration.
			if (a.getCustomization() != null && result.response != null && result.response.has("backup")) {
				a.getCustomization().setStream(ConnectionParams.parse(result.response.optString("backup"), false));
			}
			// Event 0: the account's session starts (news, overlays, main screen); a resumed session keeps the selection.
			// The main screen drops the queued network tasks on it (MainActivity.refreshNetworkCores), so the session's
			// requests are queued once the main thread has taken it.
			postEvent(new com.seldezo.client.core.packet.FlagEvent(resumed));
			mainHandler.post(() -> runWhenReady(() -> {
				startSession(a);
				postEvent(new Event(1));
			}));
		} else {
			int code = signInErrorCode(result);
			// Known codes get the app's own text; others show what the server said.
			String text = (code == 8) ? result.error : null;
			loginState.setError(result.error);
			loginState.complete();
			lastError.set(code, text);
			// Another account's failure leaves the current session as it is, and the current account the one to sign in with.
			if (a == account) connectionState.setState(0);
			else if (account != null && a == pendingAccount) pendingAccount = null;
			// A lost session's try that reached no server: the next one follows the countdown.
			if (resumed && code == 0) onUnexpectedError();
			postEvent(new app.events.ResultEvent(code, text, a));
		}
		postEvent(new Event(72));
	}

	/**
	 * The server session after the logon: the relay (pipe reader, keep-alives) runs, then the supernode
	 * subscribe hands it its pipe; the server pushes the contacts' and channels' status over it.
	 */
	private void startSession(BaseAccount a) {
		connectionState.setState(1);
		app.expiry.RelayServer.getInstance().stop();
		// The relay's requests (BaseVoiceConnection's default timeout) wait up to the read timeout for their answer.
		app.expiry.RelayServer.setDefaultPort(NetworkConfig.getReadTimeout());
		app.expiry.RelayServer.getInstance().start(a.getUsername(), null, new SessionListener(), networkQuality, 0, isTcpOnlySet(), getOwnerName(), a.getUsername(), false);
		SupernodeConnector connector = new SupernodeConnector(this, networkQuality);
		connector.refreshNodes();
		try {
			connector.connect(false, a.getUsername(), getHost(), false, new app.device.TriggerQueue());
			// The session's requests (profile, private info) go to the supernode, sealed with its key (getActiveTalkStream).
			serverSession.set(connector.createEndpoint(), connector.getConnectionInfo());
			// The user's status (the one picked, else available) goes to the supernode with the install's public key.
			connector.updateStatus(status, accounts.customStatusSetting().getValue(), null, null, null, null);
			connectionState.setState(2);
			// The stored roster's users and connected channels (and the ignore list) are subscribed on the new session.
			new BulkSubscribeRequest(this, true).execute(null, null);
			// The server's list brings the contacts that the roster lacks (a fresh install).
			syncContacts();
			// The own profile as the server holds it (its name) comes with get_metadata.
			new ProfilesConnection(this, a.getUsername(), 0, false).execute(null, null);
			// The messages kept for the user while away come over the session.
			new OfflineMessagesRequest(this, true).execute(null, null);
			sendInvitations();
		} catch (com.seldezo.client.core.packet.ProtocolErrorException e) {
			LogKt.logWarning("(SN) " + e.getMessage());
			onUnexpectedError();
		}
	}

	/** The error code (as LocaleManager words it) of a failed sign in: 1 wrong credentials, 0 no server answered, 8 any other refusal. */
	private static int signInErrorCode(LoginServerConnector.Result result) {
		String error = result.error != null ? result.error : "";
		if (error.equalsIgnoreCase("invalid username") || error.equalsIgnoreCase("invalid password") || error.equalsIgnoreCase("not found")) {
			return 1;
		}
		return result.response == null ? 0 : 8;
	}

	/** The channel menu's Connect (DelayedLoginTask): the roster's channel is connected again, as channel_connect takes it. */
	public void signIn(String channel, Object passhash, boolean readOnly) {
		ChannelWithSettings c = contacts.findChannel(channel);
		if (c != null) {
			c.setConnected(true);
			notifyContactChanged(c);
			new ChannelConnectRequest(this, channel, (String) passhash, readOnly).execute(null, null);
		}
	}

	public void signUp(String username, String pwd, String email, String phone) {
		setUsername(username);
		runWhenReady(() -> {
			// The password goes as the sign in sends it (StringUtils.encode), so the new account can sign in.
			LoginServerConnector.Result r = new LoginServerConnector(this).register(username, app.session.StringUtils.encode(pwd), email, phone);
			if (r.error == null) {
				postEvent(new Event(11));
			} else {
				String error = r.error;
				int code = error.equalsIgnoreCase("username taken") ? 3 : error.equalsIgnoreCase("invalid username") ? 24 : (r.response == null ? 0 : 8);
				postEvent(new app.events.ErrorEvent(53, code, code == 8 ? error : null, error));
			}
			postEvent(new Event(72));
		});
	}

	/**
	 * Ends a sign-in workflow whose network is known: the client signs in with the account, which
	 * joins the stored list once the server has taken it (doLogin).
	 */
	public void completeSignIn(BaseAccount a, Object info, Object listener, boolean silent, Object context, Object callback) {
		if (a != null) {
			switchTo(a);
		}
		postEvent(new Event(72));
	}

	public void signOut() {
		signingOut = true;
		Runnable out = () -> {
			disconnectNow();
			closeAccountStores();
			signingOut = false;
			signedOut = true;
			// The account stays stored but is no longer the current one (the main screen shows the accounts page).
			BaseAccount left = account;
			account = null;
			// Event 22: signed out (the emergency, news, dispatch and screens reset on it).
			postEvent(new com.seldezo.client.core.packet.ResultMessage(true, false, left));
			postEvent(new Event(72));
		};
		// With the "on sign-out" history retention the history is deleted first, then the sign-out goes on.
		runWhenReady(() -> {
			if (!com.seldezo.platform.history.PowerEventHandler.INSTANCE.postIfReady(() -> runWhenReady(out))) {
				out.run();
			}
		});
	}

	/**
	 * The account was deleted (or logged out for good): the client signs out of it when it is the
	 * signed-in account, and the account leaves the list.
	 */
	public void onAccountDeleted(BaseAccount a) {
		if (a == null) {
			return;
		}
		if (account != null && account.isSameAccount(a)) {
			disconnectNow();
			closeAccountStores();
			signedOut = true;
			account = null;
		}
		if (pendingAccount != null && pendingAccount.isSameAccount(a)) {
			pendingAccount = null;
		}
		accounts.removeAccount(a);
		postEvent(new Event(72));
		// Event 66: the account list changed (an open Accounts screen reloads it).
		postEvent(new Event(66));
	}

	public void cancelSignIn() {
		if (signingIn) {
			cancellingSignIn = true;
		}
		loginState.complete();
	}

	public void clearCredentials() {
		authToken = null;
	}

	public void clearAccount(Object a, Object b, Object c) {
		account = null;
		clearCredentials();
	}

	public void restoreSession(Object saved) {
		if (!signedIn && autoSignIn && account != null) {
			signIn();
		}
	}

	// --- connection ------------------------------------------------------------------------

	public void connect() { signIn(); }

	public void disconnect() { runWhenReady(this::disconnectNow); }

	private void disconnectNow() {
		if (signedIn) {
			new StatusUnsubscribe(this, getOwnUsername(), getHost()).execute(null, null);
		}
		signedIn = false;
		online = false;
		// Offline or signed out: the reconnect's countdown signs nothing in again.
		cancelReconnect();
		app.expiry.RelayServer.getInstance().stop();
		connectionState.setState(0);
	}

	public void goOffline(boolean value) {
		online = !value;
		if (value) {
			disconnect();
		}
	}

	public void reconnectNow() {
		reconnectAt = 0;
		signIn();
	}

	public void cancelReconnect() { reconnectAt = 0; }

	public int getReconnectDelay() {
		long left = reconnectAt - SystemClock.elapsedRealtime();
		return left > 0 ? (int) (left / 1000) : 0;
	}

	/** A timer fired (ts is its id, as TimerManager passes it): the session is connected again once the reconnect is due. */
	public void onReconnectTimer(long ts) {
		if (reconnectAt > 0 && SystemClock.elapsedRealtime() >= reconnectAt) {
			reconnectNow();
		}
	}

	public boolean isReconnecting() { return reconnectAt > 0; }

	public boolean isReconnecting2() { return isReconnecting(); }

	public boolean isOnline() { return signedIn && online; }

	public boolean isOffline() { return !isOnline(); }

	public boolean isConnected() { return signedIn; }

	public boolean isConnectedToServer() { return signedIn && connectionState.getState(); }

	public boolean isServerConnected() { return isConnectedToServer(); }

	public boolean isActive() { return signedIn || signingIn; }

	public boolean isServiceReady() { return signedIn; }

	public boolean isSessionReady() { return signedIn && activeSession != null; }

	/** The user's own status as the screens show it: 0 offline (not connected), 2 available or solo, 3 busy. */
	public int getConnectionState() { return connectionState.getState() ? status : 0; }

	public IndexedName getLastError() { return lastError; }

	/** The session is connected again in 5 s: the reconnect timer (ClockListener) calls onReconnectTimer then; event 35 shows the countdown. */
	public void onUnexpectedError() {
		reconnectAt = SystemClock.elapsedRealtime() + 5000;
		com.seldezo.platform.TaskScheduler.getInstance().scheduleTask(5000, 0, new ClockListener(this), "reconnect");
		postEvent(new Event(35));
	}

	public void setBackgroundMode(boolean value) { background = value; }

	public void updateBackgroundState(boolean force, boolean bg) { background = bg; }

	public void resume() { background = false; }

	public boolean isPaused() { return paused; }

	public static void checkService(ClientCore core) { core.restoreSession(null); }

	public static void reloadStorage(ClientCore core) { core.notifyReset(); }

	public static void onStorageStateChanged(ClientCore core) { core.notifyReset(); }

	// --- server ----------------------------------------------------------------------------

	public ServerSession getTalkSession() { return serverSession; }

	public ServerSession getAccountConfig() { return serverSession; }

	public Authenticator getActiveTalkStream() { return serverSession.getAuthenticator(); }

	public Authenticator getAccountSigner(Contact contact) { return serverSession.getAuthenticator(); }

	/**
	 * Fetches the contact's public key from the server; runs the request on the calling (worker)
	 * thread and returns null when no key came back.
	 */
	public Authenticator buildContactInfo(Contact contact) {
		if (contact == null) {
			return null;
		}
		PublicKeyRequest request = new PublicKeyRequest(this, contact.getName(), false, null, true);
		request.run();
		return request.getPublicKey();
	}

	public String getHost() { return serverSession.getHost(); }

	/** The connection cookie (subscribe, reconnect, settings) and the relay's rlka: the owner's user name, short as the rlka must be. */
	public String getOwnerName() { return getOwnUsername(); }

	public String getSessionKey() { return authToken; }

	public List<ServerAddress> getContactsSnapshot() { return new ArrayList<>(channels); }

	public void setChannels(List<ServerAddress> list) { channels = list != null ? new ArrayList<>(list) : new ArrayList<>(); }

	public void setMediaKey(Codec key) { mediaKey = key; }

	public Codec getCodec() { return mediaKey; }

	public void setOfflineMessageDuration(int ms) { offlineMessageDuration = ms; }

	public int getMaxOfflineDurationMs() { return offlineMessageDuration; }

	public String[] getSearchServers() {
		ServerAddress a = serverSession.getServerAddress();
		return a != null ? new String[] { a.getHost() } : new String[0];
	}

	/**
	 * The network configuration in use: the account's customization, else the built-in default.
	 */
	public app.session.Channel getCurrentRoster() {
		com.seldezo.core.AccountInfo info = getDefaultSendTarget();
		if (!(info instanceof app.session.Channel)) {
			info = AppGlobals.getDefaultListener();
		}
		return (app.session.Channel) info;
	}

	/** The product an update is offered for: the brand/app name of the network configuration. */
	public com.seldezo.core.ProductInfo getProductInfo() {
		app.session.Channel roster = getCurrentRoster();
		return new com.seldezo.core.ProductInfo(roster != null ? roster.getSessionKey() : null);
	}

	// --- contacts and selection ------------------------------------------------------------

	public ContactList getContacts() { return contacts; }

	public ContactList getContactList() { return contacts; }

	public ChannelRef getSelection() { return selection; }

	public ChannelRef getWorkQueue() { return selection; }

	public void setSelection(Contact contact, String channel, Object user) {
		selection.update(contact, channel, null, com.seldezo.core.ContentKind.None);
	}

	public void restoreSelection() { selectionRestored = true; }

	public void setSelectionRestored(boolean value) { selectionRestored = value; }

	public boolean isSelectionRestored() { return selectionRestored; }

	public void selectContact(String name, String id, boolean silent) {
		Contact c = contacts.getByName(name);
		if (c != null) {
			updateSelection(c, id, null, com.seldezo.core.ContentKind.None);
			notifyContactChanged(c);
		}
	}

	public void onContactSelected() { notifyReset(); }

	/**
	 * Starts talking to contact from the given PTT button; true when the message started.
	 */
	public boolean onContactSelected(com.seldezo.pttbuttons.ButtonSourceType source, com.seldezo.client.core.Contact button,
			app.audio.events.SortableName device, app.audio.stream.AudioSource encoder, Contact contact, String subchannel,
			app.roster.ChannelUser channelUser) {
		if (contact == null) {
			return false;
		}
		return talkState.sendMessage(source, button, contact, subchannel, channelUser, device, encoder, null);
	}

	/** The default contact carries the selected flag that the menus (clear default) and its row's mark read. */
	public void setDefaultContact(Contact contact) {
		Contact previous = workQueue.getChannel();
		if (previous != null) {
			previous.setSelectedFlag(false);
		}
		if (contact != null) {
			contact.setSelectedFlag(true);
		}
		workQueue = new ChannelRef(contact, null, null);
		notifyReset();
	}

	/** The signed-in account's name, which queued work compares to drop results that come after a switch of account. */
	public String getChannelName() { return getOwnUsername(); }

	/** Whether the user muted this sender's audio (the talk page's and the channel users' Mute; setContactOnline keeps them). */
	public boolean isContactOnline(String name) {
		return mutedSenders.contains(name);
	}

	private final java.util.Set<String> mutedSenders = java.util.concurrent.ConcurrentHashMap.newKeySet();

	public PendingItemQueue getPendingItems() { return pendingItems; }

	public PendingItemQueue getPendingItemQueue() { return pendingItems; }

	public PendingItemQueue getPendingRequests() { return pendingItems; }

	public EmergencyManager getStatusStore() { return statusStore; }

	public EmergencyManager getEmergency() { return statusStore; }

	public void setChannelVolume(String name, int volume) { channelVolumes.put(name, volume); }

	/** The invitations and channels of opened links, sent (InvitationManager) while connected to the server. */
	private final com.seldezo.client.core.invitations.InvitationManager invitations =
			new com.seldezo.client.core.invitations.InvitationManager(new InvitationEnvironment(this));
	/** Kept here: InvitationManager holds its listener weakly while the requests run. */
	private final InvitationHandler invitationHandler = new InvitationHandler(this);

	public void setChannelConnection(String url) { invitations.addPendingName(url); sendInvitations(); }

	public void setContactInvitation(String url, String[] hashes) { invitations.addPendingContact(url); invitations.addPendingChannels(hashes); sendInvitations(); }

	private void sendInvitations() { runWhenReady(() -> invitations.sendPending(invitationHandler)); }

	// --- messages --------------------------------------------------------------------------

	public MessageManager getTalkState() { return talkState; }

	public MessageManager getAudio() { return talkState; }

	public RecentsManager getMessages() { return messageSink; }

	public RecentsManager getRecents() { return messageSink; }

	public HistoryManager getHistory() { return activeSession; }

	/** The active history as a message store; null while there is none. */
	public app.history.MessageDatabase getMessageDatabase() { return activeSession instanceof app.history.MessageDatabase ? (app.history.MessageDatabase) activeSession : null; }

	public HistoryManager getHistoryManager() { return activeSession; }

	public void stopMessage() { talkState.cancelOutgoing(); }

	public void scheduleMessageEnd() { runWhenReady(talkState::cancelOutgoing); }

	public void stopVoiceSession() { talkState.stop(); }

	public void startVox() { voxActive = true; }

	public void stopVox() { voxActive = false; }

	public boolean isVoxActive() { return voxActive; }

	/** MessageManager tells how its incoming message left the slot (true: played out); not the busy state isBusy answers, which sending sets. */
	public void setBusyState(boolean value) { }

	public boolean isBusy() { return busy; }

	public void setOnlineState(boolean value) { liveMessages = value; }

	public void setStatusText(String id, String text, boolean log, boolean error) {
		statusText = text;
		if (error) {
			LogKt.logWarning("Message " + id + ": " + text);
		}
	}

	public void sendDiagnostic(String id, String text, boolean log, boolean error) { setStatusText(id, text, log, error); }

	/**
	 * Submits the text with the device diagnostics and the stored log lines as a feedback report,
	 * on its own background task; onSuccess or onFailure runs when the post ends.
	 */
	public void startAsync(String description, Runnable onSuccess, Runnable onFailure) {
		new FeedbackReport(this, description, false, 0L, onSuccess, onFailure).start();
	}

	public void reportDebugLog(String id, String text, boolean log, boolean error) { setStatusText(id, text, log, error); }

	public void reportMessageEvent(int type, String name, String text, boolean log, boolean error) {
		setStatusText(name, text, log, error);
	}

	public boolean isResendEnabled() { return offlineMessageDuration > 0; }

	public void onTimer(String name, long id) { talkState.checkCachedMessages(); }

	public void onTimeUpdate(long time) { onReconnectTimer(time); }

	public void handleTick(long tick) { onReconnectTimer(tick); }

	// --- status ----------------------------------------------------------------------------

	public int getStatus() { return status; }

	public void scheduleUpdate(int newStatus, boolean solo) {
		status = newStatus;
		this.solo = solo;
		notifyReset();
		runWhenReady(() -> {
			if (signedIn) {
				new StatusUpdateRequest(this, newStatus, accounts.customStatusSetting().getValue(), null).execute(null, null);
			}
		});
	}

	public void setVisibleTab(Object tab) { visibleTab = tab != null ? tab.toString() : null; }

	public boolean isCurrentUserAdmin() { return account != null && account.isAdmin(); }

	public boolean isAdmin() { return isCurrentUserAdmin(); }

	public boolean isRestricted() { return false; }

	public boolean isLimitedMode() { return false; }

	public boolean isSoloMode() { return solo; }

	/** Multi-login, a mode that shuts the status menu and editor: nothing turns it on. */
	public boolean isMultiLoginEnabled() { return false; }

	public boolean isSignOutLocked() { return config.getStatusLockdown().getValue(); }

	public boolean isWelcomeRequired() { return accounts.getCount() < 1 && account == null; }

	public boolean canSetBusyStatus() { return isOnline(); }

	public boolean canAccessHistory() { return true; }

	public boolean canInvite() { return isOnline(); }

	public boolean isAudioEnabled() { return isMutingDisabled(); }

	public boolean isFeatureEnabled2() { return true; }

	public boolean isSettingEnabled() { return true; }

	public boolean isRelayEnabled() { return connectionState.isUdpEnabled() && !connectionState.isRelayBlocked(); }

	public boolean isTunnelAllowed() { return true; }

	public boolean isLowLatencySupported() { return true; }

	// --- settings and services -------------------------------------------------------------

	public ConfigStore getConfig() { return AppGlobals.getConfig(); }

	public ActionSink getActionSink() { return AppGlobals.getSettings(); }

	public com.seldezo.core.AccountInfo getDefaultSendTarget() { return account != null ? account.getCustomization() : null; }

	/** The name of the app that controls this one (settings "masterApp" and "masterPackage"), if any. */
	public String getMasterApp() { return getConfig().getStringValue("masterApp"); }

	public String getMasterAppPackage() { return getConfig().getStringValue("masterPackage"); }

	public boolean hasMasterApp() {
		String p = getMasterAppPackage();
		return p != null && !p.isEmpty();
	}

	/** The own profile's display name, else the username (the account's own display name is its network). */
	public String getUserDisplayName() {
		User self = selfProfile;
		return self != null && BaseAccount.sameUser(self.getName(), getOwnUsername()) ? self.getDisplayName() : getOwnUsername();
	}

	public UpdateRequest getPendingUpdate() { return pendingUpdate; }

	public void setPendingUpdate(UpdateRequest update) { pendingUpdate = update; }

	public static void applySettings(ClientCore core) { core.applySettings(); }

	/** The running session's relay takes the keep-alive intervals and TCP-only choice of the host's network type at once. */
	public void applySettings() {
		if (signedIn) {
			app.expiry.RelayServer.getInstance().setTcpOnly(isTcpOnlySet());
			app.expiry.RelayServer.getInstance().reloadTimeouts();
		}
		notifyReset();
	}

	/** The Advanced screen's TCP-only choice for the host's network type (Wi-Fi or mobile). */
	private boolean isTcpOnlySet() { return (com.seldezo.platform.NetworkMonitor.getInstance().isWifi() ? getConfig().getUseOnlyTcpWiFi() : getConfig().getUseOnlyTcp()).getValue(); }

	public void applyTextsFlag() { notifyReset(); }

	public void applyImagesFlag() { notifyReset(); }

	/** A contact's retry timer fired: the contact, while still in the roster, is refreshed from the server. */
	public void retryContact(String name, Contact contact) {
		if (contacts.findByName(name) != null) {
			postContactRefreshByName(name);
		}
	}

	public void onSettingChanged() { applySettings(); }

	public static void applyServers(ClientCore core, Object servers) { core.notifyReset(); }

	public static void applyChannelName(ClientCore core, String name) { core.selectContact(name, null, true); }

	public static void onProfileSaved(ClientCore core) { core.notifyReset(); }

	public void onProfileUpdated(Contact contact) {
		if (contact instanceof User) {
			onProfileUpdated((User) contact);
		} else {
			notifyContactChanged(contact);
		}
	}

	public void onProfileUpdated(User user) {
		if (user != null && BaseAccount.sameUser(user.getName(), getOwnUsername())) {
			selfProfile = user;
		}
		notifyContactChanged(user);
	}

	public void logConfigEntries() { LogKt.logInfo("Client: signed in " + signedIn + ", user " + getOwnUsername() + ", server " + getHost()); }

	public int getUnreadCount() { return contacts.getUnreadTotal(); }

	public int getBufferSize() { return 0; }

	/** The default jitter buffer size for a new incoming stream. */
	public int getRetryLimit() { return config.getJitterBufferSize().getValue(); }

	public boolean isFastNetwork() { return true; }

	public boolean isDataSaverEnabled() { return config.getGeotrackingReduceAccuracy().getValue(); }

	public boolean isLocationTrackingEnabled() { return config.getGeotracking().getValue(); }

	public boolean isMutingDisabled() { return config.getDisableContactMute().getValue(); }

	public boolean isSendingVideo() { return false; }

	public boolean isSlaveMode() { return hasMasterApp(); }

	public boolean isWorkAccount() { return account != null && accounts.getCount() < 2; }

	/** Ad-hoc groups are listed: the new-group buttons make them without a condition (nothing gives the adHocConversations setting). */
	public boolean isAdhocEnabled() { return true; }

	public boolean needsContactImport() { return false; }

	public void importContacts() { syncContacts(); }

	/** The strip's Sign in. */
	public void onUserAction() { paused = false; reconnectNow(); }

	public void checkPendingDeliveries() { runWhenReady(talkState::checkCachedMessages); }

	public void checkPhoneVerification() { notifyReset(); }

	// --- roster actions sent to the server -------------------------------------------------

	private void channelCommand(String channel, int command, String user, long duration) {
		Contact c = contacts.getByName(channel);
		if (c instanceof ChannelWithSettings) {
			ChannelCommandRequest request = new ChannelCommandRequest(this, (ChannelWithSettings) c, command, user, duration);
			request.execute(null, () -> {
				if (request.getErrorMessage() == null) {
					onChannelCommand((ChannelWithSettings) c, command, user, duration);
				}
			});
		}
	}

	/**
	 * A channel command the server took: the channel's role lists follow it, and the admin list screens hear of it
	 * (event 85; its action: 1/2 block, 3/4 trusted, 5/6 moderator, 7/8 administrator, 9/10 gagged).
	 */
	private void onChannelCommand(ChannelWithSettings channel, int command, String user, long duration) {
		// The history's local event: the account's own action on another user (1/2 block ... 11 kick).
		HistoryManager history = activeSession;
		if (history != null && command > 0 && command < 12 && !BaseAccount.sameUser(user, getOwnUsername())) {
			boolean add = command % 2 == 1;
			switch ((command + 1) / 2) {
				case 1: history.addLocalBlockEvent(channel, user, add, duration); break;
				case 2: history.addLocalModeratorEvent(channel, user, add); break;
				case 3: history.addLocalAdminEvent(channel, user, add); break;
				case 4: history.addLocalTrustedEvent(channel, user, add); break;
				case 5: history.addLocalMuteEvent(channel, user, add, duration); break;
				default: history.addLocalKickEvent(channel, user); break;
			}
		}
		switch (command) {
			case 3: channel.addToVoiceList(user); break;
			case 4: channel.removeFromVoiceList(user); break;
			case 5: channel.block(user); break;
			case 6: channel.unblock(user); break;
			case 7: channel.addToAllowList(user); break;
			case 8: channel.removeFromAllowList(user); break;
			case 9: channel.muteUser(user); break;
			case 10: channel.unmuteUser(user); break;
			default: break;
		}
		int[] actions = {0, 1, 2, 5, 6, 7, 8, 3, 4, 9, 10, 0};
		if (command > 0 && command < actions.length && actions[command] > 0) {
			postEvent(new com.seldezo.client.core.packet.AccountInfo(actions[command], channel.getName(), user, null));
		}
	}

	public void blockChannel(String channel) { channelCommand(channel, 1, getOwnUsername(), 0); }

	public void unblockChannel(String user, String channel) { channelCommand(channel, 2, user, 0); }

	public void unblockUser(String channel, String user) { channelCommand(channel, 2, user, 0); }

	public void unblockUser(String user) {
		List<String> list = new ArrayList<>();
		list.add(user);
		new UnblockContactTask(this, list).execute(null, null);
	}

	public void muteUser(String channel, String user, long duration) { channelCommand(channel, 9, user, duration); }

	public void postUnmuteUser(String channel, String user) { runWhenReady(() -> channelCommand(channel, 10, user, 0)); }

	public void postTrustRemoval(String channel, String user) { runWhenReady(() -> channelCommand(channel, 8, user, 0)); }

	public void postAdminRemoval(String channel, String user) { runWhenReady(() -> channelCommand(channel, 6, user, 0)); }

	public void postStatusUpdate(String channel, String user) { runWhenReady(() -> channelCommand(channel, 4, user, 0)); }

	/** Blocks the user in the channel for duration ms (0: for ever), once the client is ready (the block menus). */
	public void updateChannelLater(String channel, String user, long duration) { blockUser(channel, user, duration); }

	public void postRemoveChannel(String name) { runWhenReady(() -> new RemoveChannelRequest(this, name).execute(null, null)); }

	/**
	 * Leaves the channel on the server (the delete dialog's Yes); then it leaves the roster. On a failure the
	 * dialog's error toast and its redraw of the contact run on the main thread (either may be null).
	 */
	public void leaveChannel(ChannelWithSettings channel, Runnable onError, Runnable onFailed) {
		if (channel == null) {
			return;
		}
		RemoveContactRequest request = new RemoveContactRequest(this, channel.getName(), true);
		request.execute(null, () -> {
			if (request.isSucceeded()) {
				removeFromRoster(channel);
				return;
			}
			for (Runnable r : new Runnable[] {onError, onFailed}) {
				if (r != null) {
					mainHandler.post(r);
				}
			}
		});
	}

	private void removeFromRoster(Contact contact) {
		if (contacts.remove(contact)) {
			contacts.save();
			onContactsChanged();
		}
	}

	/** The contact's state changed (e.g. a failed leave): listeners redraw it. */
	public void updateContact(Contact contact) { notifyContactChanged(contact); }

	/** Changes the signed-in account's password; event 12 tells of the change, 73 of a failure (its code). */
	public void leaveGroup(String password) {
		BaseAccount a = account;
		if (a == null) {
			postEvent(new app.events.ErrorEvent(73, 6, null, null));
			return;
		}
		String hash = app.session.StringUtils.encode(password);
		LoginServerConnector.Result r = new LoginServerConnector(this).changePassword(a, hash);
		if (r.error != null) {
			postEvent(new app.events.ErrorEvent(73, r.response == null ? 0 : 6, null, r.error));
			return;
		}
		a.setPassword(hash);
		accounts.setAccount(a);
		accounts.save();
		postEvent(new Event(12));
	}

	/**
	 * Downloads the server's contact list (ContactListRequest): the users and channels that the roster
	 * lacks are added and their statuses subscribed; the list's time ("cts") becomes the last sync.
	 */
	public void syncContacts() {
		String cn = getChannelName();
		if (!isConnectedToServer() || cn == null) {
			notifyReset();
			return;
		}
		ContactListRequest request = new ContactListRequest(this);
		request.execute(null, () -> runWhenReady(() -> {
			JSONObject response = request.getResponse();
			JSONArray list = response == null ? null : response.optJSONArray("contacts");
			if (list == null || !cn.equals(getChannelName())) {
				return;
			}
			boolean added = false;
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.optJSONObject(i);
				Contact read = entry == null ? null : Contact.fromJson(entry);
				if (read != null && (read.getType() == 0 || read.getType() == 1) && contacts.findByName(read.getName(), read.getType()) == null) {
					read.setOnline(true); // in the contacts (fromJson leaves a contact hidden, "not in contacts")
					contacts.addContact(read);
					new SubscribeRequest(this, read, 0).execute(null, null);
					added = true;
				}
			}
			contacts.setLastSync(response.optLong("cts"));
			if (added) {
				notifyReset();
			}
		}));
	}

	public void setChannelAlert(String channel, int level, app.device.TaskExecutor executor, Object context, Runnable done) {
		Contact c = contacts.getByName(channel);
		if (c instanceof ChannelWithSettings) {
			new SetChannelAlertRequest(this, (ChannelWithSettings) c, level).execute(executor, done);
		}
	}

	public void requestChannelAlert(String channel) { setChannelAlert(channel, 1, null, null, null); }

	public void setImagesEnabled(String channel, boolean enabled) { notifyReset(); }

	public void setTextsEnabled(String channel, boolean enabled) { notifyReset(); }

	public void setMuteUntrusted(String channel, boolean value) { notifyReset(); }

	public void revertTextsFlagOnTimeout(String user, String channel) { notifyReset(); }

	public void revertUntrustedFlagOnTimeout(String user, String channel) { notifyReset(); }

	public void onBlockTimedOut(String name, List list) { notifyReset(); }

	public void onRemoveTimedOut(String name, Contact contact) { notifyContactChanged(contact); }

	public void reportMuteFailure(String id, String token, ObjectArrayList list) { LogKt.logWarning("Failed to mute " + id + " (" + token + ")"); }

	public void reportUnmuteFailure(String name, String value) { LogKt.logWarning("Failed to unmute " + name + " (" + value + ")"); }

	public void reportAddedUsers(String channel, int count) { LogKt.logInfo("Added " + count + " users to " + channel); }

	public void completeDelayedRequest(String first, String second) { notifyReset(); }

	public void completeDelayedListRequest(String first, String second, ObjectArrayList items) { notifyReset(); }

	public void handleNameList(String name, List names) { notifyReset(); }

	public void onRosterUpdated(List profiles, List requested, boolean local) {
		// The own user's profile (the answer to update_profile or get_metadata) becomes the own profile and the account's.
		for (Object p : profiles) {
			if (p instanceof app.cache.UserInfo && BaseAccount.sameUser(((app.cache.UserInfo) p).getName(), getOwnUsername())) {
				getAccount().setProfile((app.cache.UserInfo) p);
				User self = getSelfProfile();
				self.updateProfile((app.cache.UserInfo) p);
				onProfileUpdated(self);
			}
		}
		notifyReset();
	}

	public void onContactStatusChanged(boolean wasOnline, User user) { notifyContactChanged(user); }

	public void sendChannelStatus(boolean online, Contact contact) { notifyContactChanged(contact); }

	public void sendContactNotification(boolean online, User user) { notifyContactChanged(user); }

	public void sendPendingChannelEvent(String name) { notifyReset(); }

	public void flushPendingPackets(Contact user, boolean online) { notifyContactChanged(user); }

	public void sendIfAccepted(com.seldezo.client.core.packet.ContactRequest request) { pendingItems.addItem(request); }

	/** Reports a server error about a contact to the listeners; true when it named an error. */
	public boolean handleUserError(Contact contact, String error, JSONObject response, boolean hasAlternate, String kind) {
		LogKt.logWarning("Error for " + (contact != null ? contact.getName() : "") + ": " + error);
		postEvent(new ErrorEvent(error));
		return error != null && !error.isEmpty();
	}

	/** The users a name search found go to the listeners as roster users (AddUserActivity reads them). */
	public void onOpenChannelResult(FindUsernameRequest request, String name) {
		ObjectArrayList found = request.getResults();
		ObjectArrayList users = new com.seldezo.platform.ButtonList();
		for (int i = 0; i < found.size(); i++) {
			Object item = found.get(i);
			String username = (item instanceof app.ptt.addressbook.Contact) ? ((app.ptt.addressbook.Contact) item).getName() : null;
			if (username != null && !username.isEmpty()) {
				users.add(new User(username));
			}
		}
		postEvent(new com.seldezo.client.core.packet.ValueEvent(users));
	}

	// --- members the Kotlin callers use ----------------------------------------------------

	private NotificationHandler notificationsManager = new NullNotifications();
	private boolean screenOff;
	private boolean muted;

	/** Runs commands on the client's worker. */
	private final app.device.TaskExecutor commandQueueRunner = new app.device.TaskExecutor() {
		@Override
		public void submit(Runnable task) { runWhenReady(task); }

		@Override
		public void submitDelayed(Runnable task, int delay) { mainHandler.postDelayed(() -> runWhenReady(task), delay); }
	};

	public app.device.TaskExecutor getCommandQueueRunner() { return commandQueueRunner; }

	public NotificationHandler getNotificationsManager() { return notificationsManager; }

	public NotificationHandler getNotifications() { return notificationsManager; }

	public void setNotificationsManager(NotificationHandler handler) { notificationsManager = handler != null ? handler : new NullNotifications(); }

	public com.seldezo.core.AccountInfo getDefaultCustomization() { return AppGlobals.getDefaultListener(); }

	public com.seldezo.core.AccountInfo getCurrentCustomization() { com.seldezo.core.AccountInfo info = getDefaultSendTarget(); return info != null ? info : getDefaultCustomization(); }

	public String getDeviceId() { return account != null ? account.getHost() : null; }

	public boolean isClientReady() { return isReady(); }

	public boolean isSessionActive() { return isActive(); }

	public boolean isSolo() { return isSoloMode(); }

	public boolean isVoxEnabled() { return voxActive; }

	public MessageManager getMessageState() { return talkState; }

	public void stopTalking() { talkState.cancelOutgoing(); }

	public void endOutgoingMessage() { talkState.cancelOutgoing(); }

	public void changeStatus(int newStatus, boolean solo, boolean user) { scheduleUpdate(newStatus, solo); }

	public void reconnect() { reconnectNow(); }

	public void reconnectSilently() { reconnectNow(); }

	public void refreshConnection(boolean force) {
		if (signedIn) {
			notifyReset();
		} else if (force || autoSignIn) {
			signIn();
		}
	}

	public void onNetworkChanged(boolean connected, int type, String name, boolean changed) {
		if (!connected) {
			// Offline with no connection, which the main screen's strip shows until the session is connected again.
			connectionState.setState(0);
			online = false;
			lastError.set(17, null);
		} else if (connectionState.getStatus() == 0 && account != null && autoSignIn) {
			reconnectNow();
		}
	}

	public void setScreenOff(boolean value) { screenOff = value; }

	public void setMuted(boolean value) { muted = value; }

	/** The contact menu's Mute and Unmute: the contact is muted, and the account keeps its muted contacts. */
	public void setMuted(Contact contact, boolean value) {
		if (contact != null) {
			contact.setMuted(value);
			ClientSession account = AppGlobals.getCurrentAccount();
			if (account != null) {
				account.setContactMuted(contact.getName(), contact.getType(), value);
			}
		}
	}

	/** The managed-configuration (MDM) sign-in: the network's config is fetched first, as for any custom network. */
	public void signInWithCredentials(String username, String pwd, String server) {
		signIn(server, username, pwd, false, false, true, null, null, null, null);
	}

	public void switchAccount(BaseAccount a, Object signInContext) { login(a); }

	/** A plug-in's sign-in (single sign-on) with the credentials its identity service holds for a network. */
	@Override
	public void signInWithPasswordHash(String network, String username, String password, boolean savePassword, boolean auto, boolean showErrors) {
		signIn(network, username, password, !savePassword, false, false, null, null, null, null);
	}

	/** A plug-in's sign-in of an account with a second factor's code; the logon request has no field for the code. */
	@Override
	public void signInWithTwoFactor(BaseAccount account, String twoFactorCode, com.seldezo.ui.SeldezoActivity.SignInType type, com.seldezo.core.signin.SignInContext context) {
		signInWith(account, context);
	}

	/** The user an answered invitation without channels comes from (InvitationHandler.onContactInviteFailed): added with its code. */
	public void connectChannel(String name, String code) {
		connectContact(name, true, code, true, true);
	}

	/** Adds a channel to the contact list (passhash "" for none), then connects it when asked. */
	public void addChannel(String name, String passhash, boolean connect, com.seldezo.client.core.analytics.AnalyticsEvent.ChannelSource source) {
		addChannel(name, passhash, connect, false, source);
	}

	/**
	 * Adds a channel to the roster at once (as createContact does for users) and asks the server to
	 * add it; silent leaves the roster listeners untold. Null when the name is empty.
	 */
	public ChannelWithSettings addChannel(String name, String passhash, boolean connect, boolean silent,
			com.seldezo.client.core.analytics.AnalyticsEvent.ChannelSource source) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		ChannelWithSettings channel = contacts.findChannel(name);
		if (channel == null) {
			channel = new ChannelWithSettings(name);
			contacts.addContact(channel);
		}
		runWhenReady(() -> AddContactRequest.forChannel(this, name, passhash).execute(null, connect ? () -> new ChannelConnectRequest(this, name, null, false).execute(null, null) : null));
		if (!silent) {
			notifyContactChanged(channel);
		}
		return channel;
	}

	/** Adds each channel an invitation names and connects it when asked; source tells analytics where they came from. */
	public void addContacts(String[] names, boolean connect, com.seldezo.client.core.analytics.AnalyticsEvent.ChannelSource source) {
		for (String name : names) {
			addChannel(name, "", connect, source);
		}
	}

	/** Adds the user an invitation came from, with the invitation's code. */
	public void connectContact(String name, boolean connect, String code, boolean notify, boolean silent) {
		createContact(name, false, code, notify, silent, null);
	}

	/**
	 * Returns the user contact of that name, adding it to the roster when it is missing. An
	 * authorized user (force) is only added; any other is also requested from the server, with the
	 * invitation's code when there is one. notify tells the roster listeners; null when the name is
	 * empty.
	 */
	public User createContact(String name, boolean force, String code, boolean notify, boolean silent,
			com.seldezo.client.core.analytics.AnalyticsEvent.ChannelSource source) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		Contact existing = contacts.findByName(name, 0);
		User user = existing instanceof User ? (User) existing : null;
		if (user == null) {
			user = new User(name, "", 0);
			contacts.addContact(user);
		}
		if (!force) {
			AddContactRequest.forInvite(this, name, code).execute(null, null);
		}
		if (notify && !silent) {
			notifyContactChanged(user);
		}
		return user;
	}

	/**
	 * Connects the named channel (a disconnected channel row's LINK, a PTT press or an emergency on it) as the channel
	 * menu's Connect does; till its status comes it is connecting (6, as SubscribeRequest marks it), which the emergency
	 * counts as connected.
	 */
	public void postSetChannelFlag(String channel, boolean value) {
		ChannelWithSettings c = contacts.findChannel(channel);
		if (c != null) {
			c.setStatus(6);
		}
		runOnWorker(new DelayedLoginTask(this, channel, false));
	}

	public Contact getSelectedContact() { return selection.getContact(); }

	/** The default contact, connected or not: a PTT press on a disconnected default channel connects it (FocusedContactResolver). */
	public Contact getRecentChannel() { return workQueue.getChannel(); }

	private void select(Contact contact, String subchannel) {
		updateSelection(contact, subchannel, null, com.seldezo.core.ContentKind.None);
		if (contact != null) {
			notifyContactChanged(contact);
		}
	}

	/** Updates the selection; a change goes to the listeners (the app shows the selected contact). */
	private void updateSelection(Contact contact, String subchannel, app.roster.ChannelUser user, com.seldezo.core.ContentKind source) {
		ChannelRef.UpdateResult result = selection.update(contact, subchannel, user, source);
		if (result.isChanged()) {
			for (EventListener l : listeners) {
				l.onContactChanged(result.getPrevious(), contact);
			}
		}
	}

	public void setSelectedContact(Contact contact, String subchannel, Object user) { select(contact, subchannel); }

	public void selectContact(Contact contact) { select(contact, null); }

	/** Connects or disconnects a channel of the roster (the channel menu's Connect and Disconnect). */
	public void selectContact(Contact contact, boolean connect) {
		if (connect && contact != null) {
			signIn(contact.getName(), null, false);
		} else if (contact instanceof ChannelWithSettings) {
			((ChannelWithSettings) contact).setConnected(false);
			notifyContactChanged(contact);
			new ChannelDisconnectRequest(this, contact.getName()).execute(null, null);
		}
	}

	/** Selects contact with its subchannel and channel user, as chosen from source; history also opens its history page. */
	public void selectContact(Contact contact, String subchannel, app.roster.ChannelUser user, boolean history, com.seldezo.core.ContentKind source) {
		updateSelection(contact, subchannel, user, source);
		if (contact != null) {
			notifyContactChanged(contact);
			if (history) {
				com.seldezo.ui.MainActivity.openHistoryScreen(contact.getId());
			}
		}
	}

	public void activateContact(Contact contact, String subchannel, Object user) { select(contact, subchannel); }

	public void selectContactFromSource(Contact contact, String subchannel, Object user, Object source) { select(contact, subchannel); }

	public void showContact(Contact contact, String subchannel, Object user, com.seldezo.core.ContentKind kind) {
		selection.update(contact, subchannel, null, kind);
		notifyReset();
	}

	/** Opens a contact given as a contact or by its name. */
	public void openContact(Object target, Object subchannel, Object user) {
		Contact c = target instanceof Contact ? (Contact) target : target != null ? contacts.getByName(target.toString()) : null;
		if (c != null) {
			select(c, subchannel instanceof String ? (String) subchannel : null);
		}
	}

	public void closeContact(Contact contact) {
		if (contact != null && contact == selection.getChannel()) {
			select(null, null);
		}
	}

	public void setContactActive(Contact contact, boolean active) {
		if (contact != null) {
			notifyContactChanged(contact);
		}
	}

	public void onContactsChanged() { notifyReset(); }

	public void selectDefaultContact(boolean silent) {
		Contact c = workQueue.getContact();
		if (c != null) {
			select(c, null);
		}
	}

	/** Selects the default contact again when the user has been idle for the "reselectDefaultContact" time. */
	private final Runnable reselectTask = () -> runWhenReady(() -> selectDefaultContact(true));

	/** Starts (or restarts) the idle timer that returns the selection to the default contact; 0 ms turns it off. */
	public void reselectDefaultContact() {
		mainHandler.removeCallbacks(reselectTask);
		int delayMs = config.getReselectDefaultContact().getValue();
		if (delayMs > 0) {
			mainHandler.postDelayed(reselectTask, delayMs);
		}
	}

	/** Stops the idle timer that reselectDefaultContact started. */
	public void stopIdleTimer() { mainHandler.removeCallbacks(reselectTask); }

	// --- messages and roster requests from the Java callers --------------------------------

	private int unseenInvites;

	/**
	 * Sends the user's vote on a channel message, an image by its media id or a voice message by its server id (uid):
	 * a positive vote likes, a negative one unlikes, 0 removes it.
	 */
	public void voteImage(ChannelWithSettings channel, MessageItem item, int vote) {
		String id = item instanceof ImageMessage ? ((ImageMessage) item).getSource() : item.getDescription();
		runWhenReady(() -> new VoteRequest(this, channel, id, vote).execute(null, null));
	}

	/**
	 * Sends a moderator's approval or decline of a channel image (its JSON text); the listener
	 * hears the outcome under the image's id.
	 */
	public void handleMessageRequest(ImageMessage item, boolean approve, ImageModerationRequest.ImageReviewListener listener) {
		String id = item.getSource();
		Contact contact = (Contact) item.getContact(contacts);
		if (contact == null) {
			listener.onReviewFailed(id, approve);
			return;
		}
		ImageModerationRequest request = new ImageModerationRequest(this, contact, item.getText(), approve);
		request.execute(null, () -> {
			if (request.getSent()) {
				listener.onReviewSent(id, approve);
			} else {
				listener.onReviewFailed(id, approve);
			}
		});
	}

	/** An image the gallery showed in full counts as seen; the history has marked it played, so the unread state is refreshed. */
	public void markAsSeen(Contact contact, ImageMessage item) {
		if (contact != null && item != null) {
			notifyReset();
		}
	}

	public void markInvitesSeen() { unseenInvites = 0; notifyReset(); }

	public void markChannelInvitesSeen() { markInvitesSeen(); }

	public void markInviteStreamsSeen() { markInvitesSeen(); }

	public void markItemRead(ChatItem item) {
		if (messageSink != null && item != null) {
			notifyReset();
		}
	}

	/** Joins a channel that asked for a password. */
	public void sendPassword(String channel, String pwd) {
		new ChannelConnectRequest(this, channel, pwd, false).execute(null, null);
	}

	/**
	 * Renames the roster's user (page 0) or channel (page 1) named name (the rename dialog's OK): text becomes its
	 * alias, the name that it shows (empty: its own name again).
	 */
	public void loadContactList(int page, String name, String text) {
		Contact c = contacts.findByName(name, page);
		if (c != null && c.beginRename(text)) {
			c.finishRename(true);
			notifyContactChanged(c);
		}
	}

	public boolean canReceiveMessage(Contact contact, boolean offline) {
		return contact != null && (offline || contact.isStatusOnline());
	}

	public boolean canSendLocationOffline(Contact contact, boolean force) { return canReceiveMessage(contact, true); }

	/** Sends the own location to a contact; the listener gets onOpen once it is sent, else onClose. */
	public void sendLocation(Contact contact, double latitude, double longitude, String address, double accuracy, String historyId, ConnectionStateListener listener) {
		runWhenReady(() -> {
			SendLocationRequest request = new SendLocationRequest(this, getCodec(), historyId, contact, latitude, longitude, address, accuracy,
					app.device.Clock.getBaseTime(), true, false, null, new com.seldezo.client.accounts.AccountDisplayName(account, contacts));
			request.execute(null, () -> {
				if (listener == null) {
					return;
				}
				if (request.isSent()) {
					listener.onOpen();
				} else {
					listener.onClose();
				}
			});
		});
	}

	public boolean canSendAlertOffline(Contact contact, boolean force) { return canReceiveMessage(contact, true); }

	/** Sends a call alert to a user. */
	public void requestUserAction(User user, String text, Object listener, boolean includeOffline) {
		runWhenReady(() -> new CallAlertRequest(this, user, text, null, includeOffline, HistoryManager.createId(), System.currentTimeMillis(), false,
				new com.seldezo.client.accounts.AccountDisplayName(account, contacts)).execute(null, null));
	}

	/**
	 * Sends a call alert to the contact (a user); onSent or onFailed then runs on the main thread.
	 */
	public void sendAlert(Contact contact, Context context, Runnable onSent, Runnable onFailed) {
		if (!(contact instanceof User)) {
			if (onFailed != null) {
				mainHandler.post(onFailed);
			}
			return;
		}
		runWhenReady(() -> {
			// The sent alert is kept in the history under the id the alert names; SendMessageTask marks it sent or failed.
			HistoryManager history = activeSession;
			app.history.ContactItem item = history != null ? new app.history.ContactItem(false, contact.getName(), false, null, 0L, 0, null) : null;
			if (item != null) {
				history.saveItem(item);
			}
			CallAlertRequest request = new CallAlertRequest(this, (User) contact, null, null, true, item != null ? item.getId() : HistoryManager.createId(),
					app.device.Clock.getBaseTime(), false, new com.seldezo.client.accounts.AccountDisplayName(account, contacts));
			request.execute(null, () -> {
				new SendMessageTask(this, item, history, contact.getName(), (User) contact, request, null, false, false, null).run();
				Runnable done = request.isSent() ? onSent : onFailed;
				if (done != null) {
					mainHandler.post(done);
				}
			});
		});
	}

	public void sendAlert(User user, String text, Object listener, boolean includeOffline) {
		requestUserAction(user, text, listener, includeOffline);
	}

	/**
	 * Sends a channel alert at the given level (1 online members, 3 everyone); once sent the listener
	 * gets onErrorCode(recipient count), else onActiveChanged(false).
	 */
	public void sendAlertToContact(ChannelWithSettings channel, String text, int level, StateListener listener, com.seldezo.pttbuttons.ButtonSourceType source) {
		runWhenReady(() -> {
			CallAlertTask task = new CallAlertTask(this, channel, text, level, null, new com.seldezo.client.accounts.AccountDisplayName(account, contacts));
			task.execute(null, () -> {
				if (listener == null) {
					return;
				}
				if (task.isSent()) {
					listener.onErrorCode(task.getRecipients());
				} else {
					listener.onActiveChanged(false);
				}
			});
		});
	}

	/**
	 * Sends a text message to a channel, kept in the history as sent; listener gets onResult on a failure, then onDone.
	 */
	public void sendTextToContact(ChannelWithSettings channel, String text, Callback listener) {
		runWhenReady(() -> {
			HistoryManager history = activeSession;
			long time = app.device.Clock.getBaseTime();
			app.history.AudioMessage item = history != null ? history.addSentText(text, channel, time, true, null, 0) : null;
			SendTextTask task = new SendTextTask(this, channel, text, item != null ? item.getId() : HistoryManager.createId(), time,
					new com.seldezo.client.accounts.AccountDisplayName(account, contacts));
			task.execute(null, new ProcessMessageTask(this, task, history, item, time, channel, text, listener, channel));
		});
	}

	/**
	 * Sends a text message to a user, kept in the history as sent; listener gets onResult on a failure, then onDone.
	 */
	public void sendTextToUser(User user, String text, Callback listener) {
		runWhenReady(() -> {
			HistoryManager history = activeSession;
			long time = app.device.Clock.getBaseTime();
			app.history.AudioMessage item = history != null ? history.addSentText(text, user, time, true, null, 0) : null;
			String id = item != null ? item.getId() : HistoryManager.createId();
			TextMessageRequest request = new TextMessageRequest(this, user, text, null, false, id, time, false,
					new com.seldezo.client.accounts.AccountDisplayName(account, contacts));
			request.execute(null, new DeferredLoadTask(this, item, history, id, user, text, request, false, false, listener));
		});
	}

	private static void notifySent(Callback listener, boolean sent) {
		if (listener != null) {
			// onResult tells of a failure (its flag: throttled), as the talk page's callback shows it; a sent text has none.
			if (!sent) listener.onResult(false);
			listener.onDone();
		}
	}

	/**
	 * An incoming message brings the minimized app up when "show on incoming" is on (with "only when the screen is on", not while it is off).
	 * Its first packet creates its recents entry, keyed by its voice message's id, as an outgoing message's first chunk does.
	 */
	public void onFirstPacket(IncomingMessage message) {
		messageSink.addIncomingStatus(message.getContact(), message.getContact2(), message.getText(), message.getChannelName(),
				message.timestamp, message.getVoiceMessage().getId(), message.getVoiceMessage().getStatus(), message.getLastActivity());
		if (config.getShowOnIncoming().getValue() && AppGlobals.getUiManager().isMinimized()
				&& !(screenOff && config.getShowOnIncomingDisplayOn().getValue())) {
			AppGlobals.getUiManager().bringToFront(true, false);
		}
		postEvent(new Event(150, message));
	}

	/** A message starts playing: IncomingMessage.updateStatus brings its recents entry and history item to status 0 (6 while its buffer is low). */
	public void onIncomingPlay(IncomingMessage message) { message.updateStatus(true, getRetryLimit()); postEvent(new Event(150, message)); }

	public void onSessionClosed(IncomingMessage message) { notifyReset(); }

	/**
	 * Event 25 (the outgoing message started or ended): the emergency's voice limit, the screen kept on, the toolbar.
	 * A message sent while busy makes the user available when "auto available on send" is on.
	 */
	public void onMessageOutStart(OutgoingVoiceMessage message) {
		busy = true;
		if (getStatus() == 3 && config.getAutoAvailable().getValue()) {
			scheduleUpdate(2, false);
		}
		postEvent(new Event(25));
	}

	public void onMessageOutEnd(OutgoingVoiceMessage message) { busy = false; postEvent(new Event(25)); }

	public void onMessageError(OutgoingVoiceMessage message, boolean current, int reason) {
		busy = false;
		postEvent(new Event(25));
		if (current) {
			showMessageErrorAlert();
		}
	}

	public void onMessageReady(Contact contact, Object message) {
		if (contact != null) {
			notifyContactChanged(contact);
		}
	}

	// --- channel administration and other requests -----------------------------------------

	private void channelCommand(String channel, int command, String user) { runWhenReady(() -> channelCommand(channel, command, user, 0)); }

	public void addModerator(String channel, String user) { channelCommand(channel, 3, user); }

	public void removeModerator(String channel, String user) { channelCommand(channel, 4, user); }

	public void addAdmin(String channel, String user) { channelCommand(channel, 5, user); }

	public void trustUser(String channel, String user) { channelCommand(channel, 7, user); }

	public void kickUser(String channel, String user) { channelCommand(channel, 11, user); }

	public void blockUser(String channel, String user, long duration) { runWhenReady(() -> channelCommand(channel, 1, user, duration)); }

	/** Adds a user to the contact list with an invitation. */
	public void addContact(String name) { runWhenReady(() -> AddContactRequest.forInvite(this, name, null).execute(null, null)); }

	/**
	 * Sends the contact request to a user again (menu "resend authorization request"). A failure
	 * reaches the callback as onResult(3) when not signed in, else onResult(0); onComplete follows.
	 */
	public void resendAuthRequest(User user, ResultCallback callback) {
		if (!isSignedIn()) {
			if (callback != null) {
				callback.onResult(3);
				callback.onComplete();
			}
			return;
		}
		AddContactRequest request = AddContactRequest.forInvite(this, user.getName(), null);
		request.execute(null, () -> {
			if (callback == null) {
				return;
			}
			if (!request.isSucceeded()) {
				callback.onResult(0);
			}
			callback.onComplete();
		});
	}

	public void setContactOnline(String name, boolean muted) {
		if (muted) mutedSenders.add(name); else mutedSenders.remove(name);
		Contact c = contacts.getByName(name);
		if (c != null) {
			notifyContactChanged(c);
		}
	}

	public boolean canSendImageOffline(Contact contact, boolean force) { return canReceiveMessage(contact, true); }

	/**
	 * Before an image, location or alert goes out: online, or offline with an account that can
	 * queue it for the contact, onReady runs on the executor; otherwise onSignIn (the "sign in to
	 * send" toast) does.
	 */
	public void checkOfflineImage(Contact contact, app.device.TaskExecutor executor, Runnable onReady, Runnable onSignIn) {
		runChecked(isOnline() || (hasOfflineAccount() && canSendImageOffline(contact, false)), executor, onReady, onSignIn);
	}

	public void checkOfflineLocation(Contact contact, app.device.TaskExecutor executor, Runnable onReady, Runnable onSignIn) {
		runChecked(isOnline() || (hasOfflineAccount() && canSendLocationOffline(contact, false)), executor, onReady, onSignIn);
	}

	public void checkOfflineAlert(Contact contact, app.device.TaskExecutor executor, Runnable onReady, Runnable onSignIn) {
		runChecked(isOnline() || (hasOfflineAccount() && canSendAlertOffline(contact, false)), executor, onReady, onSignIn);
	}

	private static void runChecked(boolean ready, app.device.TaskExecutor executor, Runnable onReady, Runnable onSignIn) {
		Runnable task = ready ? onReady : onSignIn;
		if (task != null) {
			executor.submit(task);
		}
	}

	public boolean canSendTextOffline(Contact contact, boolean force) { return canReceiveMessage(contact, true); }

	public void postContactRefresh(User user) {
		if (user != null) {
			runWhenReady(() -> notifyContactChanged(user));
		}
	}

	public void refreshChannel(String name) { postContactRefreshByName(name); }

	private void postContactRefreshByName(String name) {
		Contact c = contacts.getByName(name);
		if (c != null) {
			notifyContactChanged(c);
		}
	}

	/** The delete dialog's Yes for a user (ConfirmDialogClickListener): the contact leaves the roster and the server's list. */
	public void onContactUpdated(Contact contact) {
		removeFromRoster(contact);
		new RemoveContactRequest(this, contact.getName(), contact.isChannel()).execute(null, null);
	}

	/**
	 * Measures the delay of server round trips; each change of its level is posted as a StateChange.
	 */
	private final app.expiry.ConnectionQuality networkQuality = new app.expiry.ConnectionQuality() {
		@Override
		protected void onQualityChanged() {
			postEvent(new app.events.StateChange(getQuality(), isSignedIn()));
		}
	};

	public app.expiry.ConnectionQuality getSettings() { return networkQuality; }

	/** Profiles kept on disk; ProfileLoader and ProfilesConnection read and write it. */
	private final app.cache.DiskProfileCache diskProfileCache = new app.cache.DiskProfileCache();

	public app.cache.DiskProfileCache getDiskProfileCache() { return diskProfileCache; }

	/** Profiles of users and channels fetched for the signed-in account. */
	private app.cache.ProfileLoader profileLoader;

	/** The profiles (names, pictures) of the contacts of the open account; null while none is open. */
	public app.cache.ProfileLoader getContactImageManager() { return profileLoader; }
	/** The account whose stores are open. */
	private String openStoresKey;
	/** The account whose roster the contacts are. */
	private String rosterKey;

	/**
	 * Opens the signed-in account's stores, once per account: its history and recents (loaded on the worker),
	 * the picture caches on its prefix of the persistent storage, and the profile loader.
	 */
	private void openAccountStores(BaseAccount a) {
		String user = a.getUsername();
		String network = a.getServerName();
		String key = BaseAccount.accountKey(user, network);
		if (key.equals(openStoresKey)) {
			return;
		}
		closeAccountStores();
		openStoresKey = key;
		// The roster is the account's: another account's session starts from an empty one (ready), which it fills (syncContacts).
		if (rosterKey != null && !key.equals(rosterKey)) {
			contacts.reset();
			contacts.load();
		}
		rosterKey = key;
		HistoryManager history = new HistoryManager(user, network, new com.seldezo.platform.history.SqliteHistoryIndex());
		history.setListener(new ClientListener());
		activeSession = history;
		runWhenReady(history::load);
		runWhenReady(() -> messageSink.load(user, network, false));
		String prefix = app.cache.PictureKeys.accountPrefix(user, network);
		if (prefix != null) {
			pictureCache.start(new app.device.PrefixedStorage(AppGlobals.getPersistentStorageFactory().get(), prefix));
			presenceState.start(new app.device.PrefixedStorage(AppGlobals.getPersistentStorageFactory().get(), prefix + "small-"));
		}
		profileLoader = new app.cache.ProfileLoader(this);
		profileLoader.start();
	}

	/** Closes what openAccountStores opened (at sign-out). */
	private void closeAccountStores() {
		if (openStoresKey == null) {
			return;
		}
		openStoresKey = null;
		if (profileLoader != null) {
			profileLoader.stop();
			profileLoader = null;
		}
		pictureCache.stop();
		presenceState.stop();
		activeSession = null;
	}

	/** Ad hoc conversations: create, rename, add users, leave, and their server updates. */
	private final AdhocController adhocConversations = new AdhocController(this);

	public AdhocController getAdhocConversations() { return adhocConversations; }

	/**
	 * Finds the contact that a pushed update names: the ad hoc conversation of its "id", else the
	 * contact of its "name". found tells whether the roster holds it.
	 */
	public Contact processContactUpdate(boolean incoming, app.expiry.ProtocolParser parser, JSONObject msg, String command, app.session.BooleanHolder found) {
		String id = msg.optString("id", "");
		Contact contact = id.isEmpty() ? null : contacts.findConversation(id);
		if (contact == null) {
			contact = contacts.findByName(msg.optString("name", ""));
		}
		found.setEnabled(contact != null);
		if (contact == null) {
			Logger.logWarning("Can't process " + command + " (unknown contact)");
		}
		return contact;
	}

	public void onUnexpectedDisconnect(ChannelWithSettings channel) { notifyContactChanged(channel); }

	public void onTunnelFailed(String name) { postContactRefreshByName(name); }

	/** Connects (true) or disconnects (false: a connected channel row's LINK) the channel. */
	public void setChannelFlag(ChannelWithSettings channel, boolean value) { selectContact(channel, value); }

	/** Connects (true: after an emergency that had to connect it) or disconnects (false: a connected channel row's LINK) the channel. */
	public void updateChannel(ChannelWithSettings channel, boolean connect) { selectContact(channel, connect); }

	public void signInWith(BaseAccount a, Object context) {
		if (a != null) {
			login(a);
		}
	}

	/** Records the outcome of a sign in. */
	public void updateLoginState(boolean success, String username, String token, boolean notify, Object info, Object context) {
		if (success) {
			currentUsername = username != null ? username : "";
			authToken = token;
		}
		if (notify) {
			postEvent(new Event(72));
		}
	}

	public String getAccountId() { return account != null ? account.getId() : null; }

	/** Runs the task on the client's worker. */
	public void post(Runnable task) { runWhenReady(task); }

	/** A periodic timer of the client fired; index tells which. */
	public void handleInterval(int index) { onReconnectTimer(SystemClock.elapsedRealtime()); }

	// --- members the ui, platform and client/core callers ask for --------------------------

	/** Full-size profile pictures. */
	private final app.cache.PictureCacheImpl pictureCache = new app.cache.PictureCacheImpl(200, 20, 4, true);
	/** Small profile pictures (thumbnails in lists and presence). */
	private final app.cache.PictureCacheImpl presenceState = new app.cache.PictureCacheImpl(500, 60, 4, false);
	/** Alerts of recent calls: a repeated alert within a minute is dropped. */
	private final ContactCache recentCallAlertFilter = new ContactCache(60000);
	private ContactSelectionListener contactSelectionListener;
	private User selfProfile;
	/** Server the MDM configuration names for the account's password. */
	private String accountServer;

	public app.cache.PictureCacheImpl getPictureCache() { return pictureCache; }

	public app.cache.PictureCacheImpl getPresenceState() { return presenceState; }

	public ContactCache getRecentCallAlertFilter() { return recentCallAlertFilter; }

	public MessageManager getMessageManager() { return talkState; }

	public AdhocController getAdhocOperations() { return adhocConversations; }

	public ContactSelectionListener getContactSelectionListener() { return contactSelectionListener; }

	public void setContactSelectionListener(ContactSelectionListener listener) { contactSelectionListener = listener; }

	public String getAccountServer() { return accountServer; }

	public void setAccountServer(String server) { accountServer = server; }

	/** The recently invited address-book users. */
	public PendingItemQueue getPendingQueue() { return pendingItems; }

	/** True while work waits for the server: the pending items (the queued contact requests among them). */
	public boolean hasPendingWork() {
		return pendingItems.getItems().size() > 0;
	}

	/** 0 = low image quality (pictures scaled to 480 px), else high (1920 px); the "imageQuality" entry, high when unset. */
	public int getImageQualityLevel() {
		ConfigStore c = getConfig();
		return c != null && c.hasEntry("imageQuality") ? c.getIntValue("imageQuality") : 1;
	}

	/** How many offline voice messages a contact's inbox takes; below 1 none can be recorded. */
	public int getOfflineMessageLimit() {
		return config.getOfflineUserVoices().getValue();
	}

	/** The own profile: the last profile the server sent for this user, else one built from the account. */
	public User getSelfProfile() {
		User self = selfProfile;
		return self != null ? self : new User(getOwnUsername(), getUserDisplayName(), 0);
	}

	/** A guest account's profile is kept by the admin: it cannot be edited here. */
	public boolean isAdminAllowed() { return isCurrentUserAdmin(); }

	/** False when notifications of that contact or channel are muted. */
	public boolean isNotificationAllowed(String name, boolean isChannel) {
		Contact c = isChannel ? contacts.findByName(name, 1) : contacts.findByName(name, 0);
		if (c == null) {
			c = contacts.findByName(name);
		}
		return c == null || !c.isMuted();
	}

	/** Push command "check_user": re-checks the signed-in user by reconnecting. */
	public void checkUser() { runWhenReady(this::reconnectNow); }

	public void refreshContacts() { syncContacts(); }

	/** Not signed in, but with an account that a push can be shown for. */
	public boolean isReadyForPush() { return !signedIn && (account != null || accounts.getCount() > 0); }

	/** Reports that count address-book invites went out for that request. */
	public void notifyInvitesSent(String requestId, int count) {
		LogKt.logInfo("Sent " + count + " invites (" + requestId + ")");
		pendingItems.clearSnapshot();
		notifyReset();
	}

	/** Reloads the contact list so that known address-book names are marked. */
	public void syncAddressBookKnownNames() { syncContacts(); }

	/** Adds the address-book contacts of the list that are already users. */
	public void importContacts(ObjectArrayList list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof app.ptt.addressbook.Contact) {
				String name = ((app.ptt.addressbook.Contact) o).getFirstEntryName();
				if (name != null && !name.isEmpty()) {
					addContact(name);
				}
			}
		}
	}

	public void inviteContacts(ObjectArrayList list) { importContacts(list); }

	/** Refreshes the channel and the listed users (names or contacts) from the server. */
	public void refreshChannelMembers(ChannelWithSettings channel, ObjectArrayList users) {
		if (channel != null) {
			postContactRefreshByName(channel.getName());
		}
		for (int i = 0; users != null && i < users.size(); i++) {
			Object o = users.get(i);
			String user = o instanceof Contact ? ((Contact) o).getName() : o instanceof String ? (String) o : null;
			if (user != null) {
				postContactRefreshByName(user);
			}
		}
	}

	/**
	 * Sends the delivery receipt of an incoming message (type 2 alert, 512 location, 4096 text; sid is
	 * the server's message id).
	 */
	public void sendItem(contact.Contact target, MessageItem item, int type, String sid, String hid, boolean retrying) {
		if (!(target instanceof Contact) || sid == null) {
			return;
		}
		runWhenReady(() -> {
			ReceiptRequest request = new ReceiptRequest(this) {
				@Override
				protected void onResult(boolean success, Contact c, MessageItem m, String errorText) {
					if (!success) {
						LogKt.logWarning("Receipt for " + hid + " failed: " + errorText);
					}
				}
			};
			if (request.enqueueReceipt(item, (Contact) target, type, retrying ? 4 : 1, sid, app.device.Clock.getBaseTime(), true)) {
				request.execute(null, null);
			}
		});
	}

	/** Hands a message JSON to the incoming path as if it had arrived (the active emergencies' send_location entries). */
	public void sendJsonMessage(JSONObject json, Contact channel, app.roster.ChannelUser author, boolean fromServerList) {
		runWhenReady(() -> {
			com.seldezo.client.core.incoming.MessageEnvironment env = AppGlobals.getRoster();
			if (env == null || statusStore == null) {
				return;
			}
			chat.messages.Message m = new com.seldezo.client.core.incoming.MessageFactory(contacts, env).create(json, channel, author, fromServerList);
			if (m instanceof chat.messages.VoiceMessage) {
				new com.seldezo.client.core.incoming.LocationHandler(env, statusStore).accept((chat.messages.VoiceMessage) m);
			}
		});
	}

	/** Starts the emergency voice message on the emergency channel, after the alert. */
	public void sendEmergency(String emergencyId) {
		Contact channel = statusStore != null ? statusStore.getConnectedContact() : null;
		if (channel == null) {
			LogKt.logWarning("(EMERGENCY) No channel for " + emergencyId);
			return;
		}
		talkState.sendMessage(com.seldezo.pttbuttons.ButtonSourceType.Emergency, null, channel, null, null, null, null, null);
	}

	/** Sends the emergency alert text to the channel. */
	public void sendEmergencyChannelAlert(app.roster.ChannelContact channel, String text, String subchannel, com.seldezo.pttbuttons.ButtonSourceType source) {
		if (channel instanceof ChannelWithSettings) {
			sendTextToContact((ChannelWithSettings) channel, text, null);
		}
	}

	/** SOS from a button: an alert to the contact, then a voice message from that source. */
	public void sendSos(Contact contact, com.seldezo.pttbuttons.ButtonSourceType source) {
		if (contact == null) {
			return;
		}
		if (contact instanceof User) {
			sendAlert((User) contact, null, null, true);
		}
		talkState.sendMessage(source, null, contact, null, null, null, null, null);
	}

	// --- sign-in workflow ------------------------------------------------------------------

	private final OperationContext operationContext = new OperationContext();
	private signin.SignInRequest workflow;
	private app.core.client.login.state.LoginReason loginReason;
	private app.core.client.login.state.LoginEnvironment loginEnvironment;

	/**
	 * Signs in with credentials for a network (QR code, sign-in link, setup screen). The network's
	 * configuration is downloaded from networkUrl first (a single-network app has its own); then
	 * SignInCompletion stores the account and signs in, or ErrorResultTask reports the failure.
	 * eventHandler hears onCancel once the configuration is in, else onError, on eventRunner.
	 */
	public void signIn(String networkUrl, String username, String passwordHash, boolean perishable, boolean allowToReconfigureNetwork,
			boolean isMdmAccount, app.device.TaskExecutor eventRunner, ConnectCallback eventHandler,
			com.seldezo.ui.SeldezoActivity.SignInType signInType, com.seldezo.core.signin.SignInContext context) {
		boolean single = com.seldezo.platform.AppInfo.isSingleNetworkApp();
		String url = single ? null : com.seldezo.platform.ServerConfig.normalizeServer(networkUrl);
		BaseAccount a = new BaseAccount(username, passwordHash, url);
		workflow = new signin.SignInRequest(a, context, null);
		if (com.seldezo.platform.ImageUtils.isEmpty(a.getUsername()) || (!single && url == null)) {
			runWhenReady(() -> failSignIn(a, eventHandler, eventRunner, context, com.seldezo.core.ErrorHandler.ErrorType.ERROR_VALIDATION));
			return;
		}
		runWhenReady(() -> {
			loginState.start();
			setFetchingConfig(true);
			postEvent(new Event(72));
			if (single) {
				new SignInCompletion(operationContext, a, null, null, eventHandler, eventRunner, null, context).run();
				return;
			}
			networkSettings.setCurrent(url);
			new com.seldezo.platform.ServerConfig("").requestAction(url, new com.seldezo.core.ErrorHandler() {
				@Override
				public void onMessage(String json) {
					runWhenReady(new SignInCompletion(operationContext, a, json, new com.seldezo.platform.ServerConfig(json), eventHandler, eventRunner, null, context));
				}

				@Override
				public void onError(com.seldezo.core.ErrorHandler.ErrorType type) {
					runWhenReady(() -> failSignIn(a, eventHandler, eventRunner, context, type));
				}
			});
		});
	}

	private void failSignIn(BaseAccount a, ConnectCallback handler, app.device.TaskExecutor runner, com.seldezo.core.signin.SignInContext context,
			com.seldezo.core.ErrorHandler.ErrorType type) {
		setFetchingConfig(false);
		loginState.complete();
		workflow = null;
		new ErrorResultTask(operationContext, handler, a, null, context, type, runner).run();
	}

	/**
	 * Starts the sign-in workflow of an account (switching to it from the account list): the
	 * current account is left and the client signs in with the chosen one.
	 */
	public void beginWorkflow(BaseAccount a, com.seldezo.core.signin.SignInContext context, signin.SignInState state) {
		workflow = new signin.SignInRequest(a, context, state);
		if (a == null) {
			return;
		}
		switchTo(a);
	}

	/** Signs in with a; the signed-in account, when it is another one, is left once a's sign in succeeds (doLogin). */
	private void switchTo(BaseAccount a) {
		runWhenReady(() -> {
			pendingAccount = a;
			signedOut = false;
			doLogin(a);
		});
	}

	/**
	 * Ends the current sign-in workflow (on exit, sign out or cancel): a pending sign in is
	 * cancelled; runWhenComplete runs on the UI thread afterwards.
	 */
	public void resetWorkflow(Runnable runWhenComplete, signin.WorkflowType type) {
		cancelSignIn();
		workflow = null;
		pendingAccount = null;
		setFetchingConfig(false);
		if (runWhenComplete != null) {
			mainHandler.post(runWhenComplete);
		}
	}

	/** Why the next sign in happens (a sign up, ...), and the network it happens on; logged by it. */
	public void setLoginReason(app.core.client.login.state.LoginReason reason, app.core.client.login.state.LoginEnvironment environment) {
		loginReason = reason;
		loginEnvironment = environment;
		LogKt.logInfo("Next sign in: " + reason + " on " + (environment != null ? environment.getNetworkUrl() : ""));
	}

	/** The network the client works with: the current account's, else the pending one's. */
	public String getEnvironment() {
		BaseAccount a = getCurrentAccount();
		return a != null ? a.getNetworkUrl() : "";
	}

	/**
	 * Downloads a network's configuration for the initial setup of a custom build and stores it
	 * (see Branding); onLoaded or onFailed runs on the download's thread.
	 */
	public void loadContact(String url, Runnable onLoaded, Runnable onFailed) {
		com.seldezo.platform.ServerConfig config = new com.seldezo.platform.ServerConfig("");
		config.requestAction(url, new com.seldezo.core.ErrorHandler() {
			@Override
			public void onMessage(String json) {
				config.setToken(json);
				if (onLoaded != null) {
					onLoaded.run();
				}
			}

			@Override
			public void onError(com.seldezo.core.ErrorHandler.ErrorType type) {
				if (onFailed != null) {
					onFailed.run();
				}
			}
		});
	}

	/** Makes sure the client runs (worker started, stored session signed in again). */
	public void ensureStarted() {
		if (!isReady()) {
			init(com.seldezo.ui.SeldezoBaseApplication.getInstance());
		}
		restoreSession(null);
	}

	/** A new account was made: the sign-in attempts start over. */
	public void resetRetryCount() {
		reconnectAt = 0;
		loginState.complete();
		lastError.clear();
	}

	/** The network configuration a custom build needs before any sign in; the initial setup stores it. */
	public static final class Branding {
		public boolean isConfigured() {
			return !com.seldezo.platform.AppInfo.isCustomBuild() || new com.seldezo.platform.ServerConfig().isActive();
		}
	}

	private final Branding branding = new Branding();

	public Branding getBranding() { return branding; }

	/** The dispatch calls of the channels. */
	public final class Dispatch {
		/** The channel with a dispatch call going on (its call list's current call is ACTIVE), or null. */
		public ChannelWithSettings getActiveCall() {
			for (Contact c : contacts.getAll()) {
				app.dispatch.CallList calls = (c instanceof ChannelWithSettings) ? ((ChannelWithSettings) c).getState() : null;
				app.dispatch.DispatchCall call = (calls != null) ? calls.findActiveCall() : null;
				if ((call != null) && (call.getStatus() == app.dispatch.CallStatus.ACTIVE)) {
					return (ChannelWithSettings) c;
				}
			}
			return null;
		}
	}

	private final Dispatch dispatch = new Dispatch();

	public Dispatch getDispatch() { return dispatch; }

	/** The percentile of packet delays a jitter buffer is sized for. */
	public int getClock() { return JITTER_PERCENTILE; }

	private static final int JITTER_PERCENTILE = 90;

	// --- messages --------------------------------------------------------------------------

	/**
	 * Sends the next queued outgoing message: the first sendable contact's oldest queued voice
	 * message is read from the history (PacketListener), then sent (DiskReadTask).
	 */
	public void processQueue() {
		runWhenReady(() -> {
			HistoryManager history = activeSession;
			if (history == null || !isConnected()) {
				return;
			}
			for (Contact c : contacts.getAll()) {
				if (!c.isSendable() || !c.hasQueuedMessages()) {
					continue;
				}
				ObjectArrayList items = c.drainItems();
				app.history.QueuedMessage next = null;
				for (int i = 0; (items != null) && (i < items.size()); i++) {
					Object o = items.get(i);
					if (next == null && o instanceof app.history.QueuedMessage) {
						next = (app.history.QueuedMessage) o;
					} else {
						c.addItem((MessageItem) o);
					}
				}
				if (next != null) {
					history.enqueueItemRequest(next, new PacketListener(this, history, getChannelName(), c, next.getId(), next));
					return;
				}
			}
		});
	}

	/**
	 * Sends a picture: it is saved in the history as a sent image, then its small copy is read
	 * back and uploaded (PictureUploadCallback, ImageUploadTask) and the contact gets it.
	 */
	public void sendFileMessage(Contact contact, byte[] thumbnail, byte[] image, String source, long timestamp, String contentType,
			String subchannel, app.roster.ChannelUser user) {
		runWhenReady(() -> {
			HistoryManager history = activeSession;
			if (history == null || contact == null) {
				return;
			}
			ImageMessage item = history.addSentImage(contact, subchannel, user != null ? user.getName() : null, thumbnail, image,
					source, timestamp, timestamp, contentType, 0, true);
			notifyContactChanged(contact);
			history.requestImage(item, new PictureUploadCallback(this, history, getChannelName(), contact, item.getId(), true, item, null), false, true);
		});
	}

	/** A location message the map shows was seen: the history marks it played and the unread state is refreshed. */
	public void processMessage(Contact contact, MessageItem item) {
		HistoryManager history = activeSession;
		if (contact != null && item != null && history != null) {
			history.markPlayed(item);
			notifyContactChanged(contact);
		}
	}

	/** A call alert to a user has been sent or has failed: the history item and the listener hear it. */
	public void onChannelMessageSent(app.history.ContactItem item, HistoryManager history, String to, User user, CallAlertRequest request,
			String text, boolean silent, boolean urgent, StateListener listener) {
		boolean sent = request.isSent();
		if (history != null && history == activeSession && item != null) {
			history.updateStatus(item, sent ? 2 : 1, app.device.Clock.getBaseTime());
		}
		if (listener != null) {
			if (sent) {
				listener.onErrorCode(1);
			} else {
				listener.onActiveChanged(false);
			}
		}
		if (!silent && user != null) {
			notifyContactChanged(user);
		}
	}

	/** A text message to a channel has been sent or has failed: the history item and the callback hear it. */
	public void processMessage(SendTextTask task, HistoryManager history, app.history.AudioMessage item, long time, ChannelWithSettings channel,
			String text, Callback callback, ChannelWithSettings recipient) {
		boolean sent = task.isSent();
		if (history != null && history == activeSession && item != null) {
			history.updateStatus(item, sent ? 2 : 1, time);
		}
		notifySent(callback, sent);
		if (channel != null) {
			notifyContactChanged(channel);
		}
	}

	/** A text message to a user has been sent or has failed: the history item and the callback hear it. */
	public void onOutgoingMessageSent(app.history.AudioMessage item, HistoryManager history, String id, User user, String text,
			TextMessageRequest request, boolean force, boolean silent, Callback callback) {
		boolean sent = request.wasSent();
		if (history != null && history == activeSession && item != null) {
			history.updateStatus(item, sent ? 2 : 1, app.device.Clock.getBaseTime());
		}
		notifySent(callback, sent);
		if (!silent && user != null) {
			notifyContactChanged(user);
		}
	}

	/** Voice packets that arrived for an account go to the message manager while it is the signed-in one. */
	public void deliverAudioPacket(BaseAccount a, byte[][] packets, long packetId) {
		if (a == null || account == null || !account.isSameAccount(a) || packets == null) {
			return;
		}
		for (int i = 0; i < packets.length; i++) {
			talkState.onPacket((int) packetId, i, packets[i]);
		}
	}

	/** The verified e-mail and phone of the own account become analytics properties. */
	public void dispatchToOwner(com.seldezo.client.core.analytics.SessionVerification result, com.seldezo.client.core.analytics.Analytics analytics) {
		if (result != null && analytics != null && BaseAccount.sameUser(result.getSession(), getOwnUsername())) {
			analytics.addSuppliers(result);
		}
	}

	/** A deferred roster change: entry is applied to the contact named (or of id key), which is then shown anew. */
	public void handleContactEntry(String name, app.device.Transform entry, String key) {
		Contact c = contacts.findByName(name);
		if (c == null && key != null) {
			c = contacts.findById(key);
		}
		if (c != null && entry != null) {
			entry.apply(c);
			notifyContactChanged(c);
		}
	}

	/**
	 * Asks for a channel's administrators and moderators (its admin lists: getBlockedList, getVoiceList); the channel
	 * is marked so it is asked once at a time.
	 */
	public void requestChannelInfo(String name) {
		ChannelWithSettings channel = contacts.findChannel(name);
		if (channel == null) {
			return;
		}
		channel.setStateFlagTwo(true);
		runWhenReady(() -> {
			ChannelAdminDetailsRequest details = new ChannelAdminDetailsRequest(this, name);
			details.execute(null, () -> {
				channel.setStateFlagTwo(false);
				if (details.isReceived()) {
					channel.setAccounts(null);
					channel.setAccounts(details.getAdmins());
					channel.setContacts(null);
					channel.setContacts(details.getModerators());
					channel.setExtraFlagTwo(true);
				}
				notifyContactChanged(channel);
			});
		});
	}

	/** "Remind me later" on an update offer: the offer is put aside until the next one comes. */
	public void handleDialogResult(UpdateRequest update) {
		if (update != null && update.equals(pendingUpdate)) {
			pendingUpdate = null;
		}
	}

	/** The contact leaves the recents list. */
	public void reportLastSeen(Contact contact) {
		runWhenReady(() -> {
			if (messageSink != null && messageSink.remove(contact)) {
				notifyReset();
			}
		});
	}

	/** A voice message still queued for the contact is sent again when it is shown while connected. */
	public void updateAudioFor(Contact contact, app.history.AudioMessage item) {
		if (contact != null && item != null && isConnected() && contact.findItem(item)) {
			processQueue();
		}
	}
}
