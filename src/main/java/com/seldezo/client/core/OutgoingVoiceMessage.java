package com.seldezo.client.core;

import android.os.SystemClock;

import com.seldezo.client.accounts.AccountDisplayName;
import com.seldezo.client.core.analytics.MessageEvent;
import com.seldezo.client.core.incoming.MessageEnvironment;
import com.seldezo.client.core.packet.ActionEvent;
import com.seldezo.core.ActionSink;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TimerManager;
import com.seldezo.platform.timer.BackgroundTimer;
import com.seldezo.pttbuttons.ButtonSourceType;

import app.account.HistoryEntry;
import app.audio.events.SortableName;
import app.core.audio.AudioRouter;
import app.audio.stream.AudioDataSink;
import app.audio.stream.AudioSource;
import app.chat.item.ChatItem;
import app.chat.item.RecentsManager;
import app.device.Clock;
import app.device.Gate;
import app.expiry.RelayServer;
import app.history.HistoryItem;
import app.history.HistoryManager;
import app.history.QueuedMessage;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.ContactList;
import app.session.BooleanHolder;
import app.session.TaskRunner;
import app.transport.api.Codec;
import app.transport.api.Encoder;

import chat.messages.EndReason;

import settings.SettingsCatalog;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class OutgoingVoiceMessage extends OutgoingMessage implements AudioDataSink, Runnable {
    private final ClientCore client;
    private final QueuedMessage outbox;
    private final boolean agcEnabled;
    private final String userId;
    private final HistoryManager messageStore;
    private final String tunnelName;
    private final ButtonSourceType mode;

    private final Gate tickTask = new Gate();
    private final com.seldezo.client.core.Contact route;
    private final SortableName audioSource;
    /**
     * Separate monitor from this; it guards only the vox route flag.
     */
    private final BooleanHolder pacingLock = new BooleanHolder();

    private TaskRunner timer;

    private Function1<OutgoingVoiceMessage, Unit> onFinished;
    private final List<Runnable> doneCallbacks = new ArrayList<>();
    private boolean startNotified;
    private EndReason endReason = EndReason.USER_ENDED;
    private int state;
    private boolean wakeLocked;
    private boolean callbackPosted;
    private boolean started;
    private boolean inQueueCall;
    private boolean tunnelReady;
    private boolean recorderAttached;
    private boolean pendingEncode;
    /**
     * Starts true. onConnected, a rejected request, cancelAndStop or stop clears it.
     */
    private boolean waitingForConnect = true;
    private boolean connected;
    private boolean relayed;
    private boolean stopped;
    private boolean canceled;
    private boolean disconnecting;
    boolean sentDisconnect;
    private boolean finished;
    private boolean lowLatency;
    private boolean finishPending;
    private boolean retryScheduled;
    /**
     * Set while the tunnel pause sent by stopAndDisconnect waits for its first acknowledgement.
     */
    boolean waitingForPause;
    boolean pauseAcknowledged;

    boolean deferred;

    private boolean registeredWithQueue;

    private boolean ready;
    private String sessionId;
    private OutgoingTunnel tunnel;
    private app.expiry.OutgoingMessage encoder;
    private Encoder keyProvider;
    private int sendIndex;

    private ConnectRequest sendTask;

    private boolean connectedAsVox;
    private boolean offlineSwitched;

    private AudioSource recorder;

    private long startTime;
    private long recordStart;
    private int bitrate;
    private int packetCount;
    private long totalBytes;
    private Codec encryptionKey;

    /**
     * Live-message constructor. agcEnabled is fixed here from the roster's connection state.
     */
    OutgoingVoiceMessage(ClientCore client, ButtonSourceType mode, com.seldezo.client.core.Contact route, SortableName audioSource, String tunnel, Function1<OutgoingVoiceMessage, Unit> onFinished) {
        MessageEnvironment roster = AppGlobals.getRoster();
        boolean arePluginsConnected = (roster != null) && roster.isConnected();
        agcEnabled = arePluginsConnected;
        this.client = client;
        this.audioSource = audioSource;
        this.mode = mode;
        this.route = route;
        this.tunnelName = tunnel;
        messageStore = client.getHistoryManager();
        userId = client.getChannelName();
        // The anonymous outbox keeps its own deferred flag, which shadows this class's deferred
        // field. setDeferred on the outbox never changes the message's own deferred value.
        // isVerified reports false only while disconnecting, connected, not finished and not
        // offline (state 1).
        outbox = new QueuedMessage() {
            private byte[] payload;
            private List<byte[]> chunks;
            private boolean deferred;

            @Override
            public void setDeferred(boolean value) {
                deferred = value;
            }

            @Override
            public boolean isVerified() {
                if (!disconnecting || finished || !connected || state == 1) {
                    return super.isVerified();
                }
                return false;
            }

            @Override
            public boolean isDeferred() {
                return deferred;
            }

            @Override
            protected List<byte[]> getChunks() {
                return chunks;
            }

            @Override
            protected byte[] getPayload() {
                return payload;
            }

            @Override
            protected void setChunks(List<byte[]> chunks) {
                this.chunks = chunks;
            }

            @Override
            protected void setPayload(byte[] payload) {
                this.payload = payload;
            }
        };
        // The outbox starts deferred and accepted, with status 6 at the construction timestamp.
        outbox.setEmail(HistoryManager.createId());
        // The history id is the one the message names (its uid): setEmail keeps it for the receipts, setSubtitle is the item's id.
        outbox.setSubtitle(outbox.getServerAddress());
        outbox.setAcceptedFlag(true);
        outbox.setDeferred(true);
        outbox.setBackoffMillis(timestamp);
        outbox.setTimeFor(6, timestamp);
        outbox.setTunnel(tunnel);
        this.onFinished = onFinished;
    }

    /**
     * Only acts when the message is not a connected, non-deferred live one. The work runs on the
     * timer thread.
     */
    private void retryOutgoing() {
        if (state != 0 || !connected || deferred) {
            TimerManager.getInstance().execute(() -> {
                // messageStore and userId are captured at construction. If the account changed,
                // this message must not touch the new stores.
                if ((messageStore != client.getHistoryManager()) || !userId.equals(client.getChannelName())) {
                    return;
                }
                Contact contact = client.getContacts().addContact(this.contact);
                if ((contact != null) && contact.isAvailable()) {
                    failSend(true);
                    return;
                }
                String id = outbox.getId();
                RecentsManager recents = client.getMessages();
                ChatItem item = recents.findItem(this.contact, id);
                if (state == 2) {
                    client.sendDiagnostic(id, "failed (contact not found)", true, true);
                }
                long now = Clock.getBaseTime();
                if (item != null) {
                    recents.updateStatus(this.contact, id, 1, now);
                }
                if (messageStore != null) {
                    messageStore.updateStatus(outbox, 1, now);
                }
            }, "retry outgoing message");
        }
    }

    /**
     * Runs once (finishPending) and never for history resends (state 2). Offline messages clear
     * the outbox deferred flag before init.
     */
    void finishSending() {
        if ((state == 2) || finishPending) {
            return;
        }
        finishPending = true;
        if (state == 1) {
            outbox.setDeferred(false);
        }
        outbox.init(key, payload, chunks, itemSize);
        // The message is stored only when ready and something was recorded. The analytics and
        // action events are posted even if storing is skipped.
        if (isReady() && (chunks.size() > 0)) {
            if (messageStore != null) {
                String id = outbox.getId();
                if (messageStore == client.getHistoryManager()) {
                    Contact contact = client.getContacts().addContact(this.contact);
                    if ((contact != null) && contact.isAvailable()) {
                        messageStore.saveItem(outbox);
                        if (state == 1) {
                            client.sendDiagnostic(id, "can't send it this time", false, true);
                            // tunnelReady together with contact status 1 skips failure marking and
                            // retry.
                            boolean available = tunnelReady && (contact.getStatus() == 1);
                            if (!available) {
                                RecentsManager recents = client.getMessages();
                                if (recents.findItem(contact, id) != null) {
                                    recents.updateStatus(contact, id, false);
                                }
                            }
                            if (!available) {
                                messageStore.updateRetry(outbox, false);
                            }
                            if (client.isOnline()) {
                                contact.addItem(outbox);
                            }
                        }
                    }
                }
            }
            int duration = getDuration();
            if (contact != null) {
                Analytics.getAnalytics().logEvent(MessageEvent.MessageEventFactory.INSTANCE.voiceSent(this));
            }
            client.postEvent(new ActionEvent(ActionEvent.MessageAction.ACTION_MESSAGE_OUT, duration));
        }
    }

    /**
     * Consumes pendingEncode. History resends have no recorder, so they start the send timer once
     * connected. pendingEncode is cleared only when a recorder exists, so a later call can retry.
     */
    private void resumeRecorder() {
        if (!pendingEncode) {
            return;
        }
        if (state == 2) {
            if (connected) {
                pendingEncode = false;
                ensureSend();
            }
            return;
        }
        if (!connected && !relayed) {
            return;
        }
        // The recorder is read under the lock and started outside it.
        AudioSource recorder = null;
        synchronized (this) {
            if (this.recorder != null) {
                recorder = this.recorder;
                pendingEncode = false;
            }
        }
        if (recorder == null) {
            return;
        }
        client.getTalkState().onOutgoingStart(this);
        recorder.start();
    }

    /**
     * Runs at most once per message (retryScheduled), only with recorded chunks and an unchanged
     * history manager. lostPackets only suppresses the channel removal at the end.
     */
    private void failSend(boolean lostPackets) {
        if (retryScheduled || !hasChunks() || messageStore != client.getHistoryManager()) {
            return;
        }
        retryScheduled = true;
        client.sendDiagnostic(outbox.getId(), "can't send it this time", state == 2, true);
        outbox.setDeferred(false);
        // With tunnelReady and contact status 1, failure marking and retry are skipped.
        boolean closed = tunnelReady && contact.getStatus() == 1;
        if ((state != 0) || !connected || deferred) {
            // This local canceled shadows the field. It is true only for history resends while
            // online, and is passed to markFailed and updateRetry.
            boolean canceled = client.isOnline() && (state == 2);
            if (!closed) {
                RecentsManager recents = client.getMessages();
                ChatItem item = recents.findItem(contact, outbox.getId());
                // Items already at status 3 or 4 are never marked failed.
                if ((item != null) && (item.getStatus() != 3) && (item.getStatus() != 4)) {
                    recents.updateStatus(contact, outbox.getId(), canceled);
                }
            }
            if (messageStore != null) {
                if ((outbox.getStatus() != 3) && (outbox.getStatus() != 4)) {
                    if (!closed) {
                        messageStore.updateRetry(outbox, canceled);
                    }
                    if (client.isOnline() && (closed || contact.isLoaded())) {
                        contact.addItem(outbox);
                    }
                }
            }
        }
        // Non-special type 0 contacts are removed when online, with no lost packets and not
        // closed.
        if ((contact.getType() == 0) && !lostPackets && !closed && client.isOnline() && !contact.isSpecial()) {
            client.postRemoveChannel(contact.getName());
        }
    }

    private void resumeIfNeeded() {
        if (connected) {
            if (pendingEncode) {
                resumeRecorder();
            }
        } else if (relayed && pendingEncode) {
            resumeRecorder();
        }
    }

    private void sendPending() {
        app.expiry.OutgoingMessage encoder = this.encoder;
        if (encoder == null) {
            return;
        }
        // A history resend sends two chunks per tick, so it drains at twice the live rate.
        int packets = (state == 2) ? 2 : 1;
        for (int i = 0; i < packets; ++i) {
            byte[] data = null;
            // The chunk is chosen and encrypted under the lock, and sent outside it. sendIndex
            // advances before the send, so a chunk is never sent twice.
            synchronized (this) {
                if (hasPendingData() && (sendIndex < chunks.size())) {
                    data = chunks.get(sendIndex++);
                    if (keyProvider != null) {
                        data = keyProvider.transform(data);
                    }
                }
            }
            if (data == null) {
                return;
            }
            encoder.send(data);
        }
    }

    /**
     * Status transition rule. Same status: no update. 4 is final and is always accepted. 3 sticks
     * while the message is deferred. 3 is otherwise always accepted. Nothing else may leave 2.
     * Examples: 6 to 2 is allowed, 2 to 6 is refused, and 3 to 2 is refused when deferred.
     */
    private boolean shouldUpdateState(int oldState, int newState) {
        if ((oldState == newState) || (oldState == 4)) {
            return false;
        }
        if (newState == 4) {
            return true;
        }
        if ((oldState == 3) && deferred) {
            return false;
        }
        if (newState == 3) {
            return true;
        }
        return oldState != 2;
    }

    /**
     * Runs its teardown at most once. It returns false when already disconnecting or stopped, and
     * for offline messages; run() then marks the message finished itself. disconnecting is set
     * before the state check, so an offline message is also flagged.
     */
    private boolean stopAndDisconnect() {
        if (disconnecting || stopped) {
            return false;
        }
        disconnecting = true;
        if (state != 0 && state != 2) {
            return false;
        }
        if (connected || waitingForConnect) {
            app.expiry.OutgoingMessage encoder = this.encoder;
            ConnectRequest sendTask = this.sendTask;
            OutgoingTunnel tunnel = this.tunnel;
            int chunks = this.chunks.size();
            // A tunnel with recorded chunks is paused with a fresh buffer, and completion is
            // handled in onSendDone. A tunnel with no chunks finishes immediately.
            if (tunnel != null) {
                if (chunks > 0) {
                    tunnel.setBuffer(HistoryManager.createId());
                    SendTunnelPauseTask task = new TunnelPauseHandler(client, contact, tunnel.getTunnel(), tunnel.isRemote(), tunnel.getBuffer(), tunnel.sortIndex, chunks);
                    waitingForPause = true;
                    contact.setBusy(true);
                    task.execute(null,
                            () -> onSendDone(task, tunnel));
                } else {
                    finished = true;
                    client.getTalkState().removeFinishedMessages();
                }
            } else if ((encoder == null) && (sendTask == null)) {
                sentDisconnect = true;
                finished = true;
                client.getTalkState().removeFinishedMessages();
            } else {
                DisconnectRequest task;
                if (state == 2) {
                    client.sendDiagnostic(outbox.getId(), "disconnecting", true, false);
                }
                // Non-channel contacts with an encoder disconnect at the encoder's message
                // location. Otherwise the connect request's locations are used.
                if ((encoder != null) && !(contact instanceof ChannelWithSettings)) {
                    task = new DisconnectRequest(client, contact, flags, encoder.getMessage(), encoder.isDirect(), chunks);
                } else {
                    task = new DisconnectRequest(client, contact, flags, sendTask.getLocations());
                }
                contact.setBusy(true);
                // Whatever the outcome, sending is cleared and the message is removed from the
                // talk state. A failed disconnect falls back to failSend.
                task.execute(null,
                        () -> {
                            finished = true;
                            if (!task.isDisconnectSent()) {
                                client.getTalkState().cancelRecipient(contact);
                                if (state == 2) {
                                    client.sendDiagnostic(outbox.getId(), "failed to disconnect", true, true);
                                }
                                failSend(task.hasLostPackets());
                            } else {
                                if (state == 2) {
                                    client.sendDiagnostic(outbox.getId(), "disconnected", true, false);
                                }
                                sentDisconnect = true;
                                updateStatus();
                            }
                            contact.setBusy(false);
                            client.getTalkState().removeFinishedMessages();
                        });
            }
        } else {
            // Not connected and not waiting. A relayed message still gets its stored status
            // updated through retryOutgoing.
            finished = true;
            if (relayed) {
                retryOutgoing();
            }
            client.getTalkState().removeFinishedMessages();
        }
        return true;
    }

    /**
     * Derives the displayed status. The default is 6. When connected, a non-deferred message gets
     * 3. A deferred message gets 2 once the disconnect has been sent, except a deferred live
     * message to the user's own type 0 contact, which gets 3. Nothing is written if the account's
     * history manager or channel name changed since construction.
     */
    final void updateStatus() {
        if ((messageStore != client.getHistoryManager()) || !userId.equals(client.getChannelName())) {
            return;
        }
        int status = 6;
        if ((state == 2) && connected) {
            if (deferred) {
                if (sentDisconnect) {
                    status = 2;
                }
            } else {
                status = 3;
            }
        }
        else if ((state == 0) && connected) {
            if (deferred) {
                Contact contact = this.contact;
                if ((contact == null) || (contact.getType() != 0) ||
                    !contact.hasName(client.getOwnUsername())) {
                    if (sentDisconnect) {
                        status = 2;
                    }
                }
                else {
                    status = 3;
                }
            } else {
                status = 3;
            }
            if (sentDisconnect) {
                outbox.setDeferred(false);
            }
        }
        RecentsManager recents = client.getMessages();
        ChatItem item = recents.findItem(contact, outbox.getId());
        long now = Clock.getBaseTime();
        if ((item != null) && shouldUpdateState(item.getStatus(), status)) {
            recents.updateStatus(contact, outbox.getId(), status, now);
        }
        // Without a history store, the outbox state is set directly, bypassing shouldUpdateState.
        QueuedMessage message = outbox;
        if (messageStore == null) {
            message.setTimeFor(status, now);
        } else if (shouldUpdateState(message.getStatus(), status)) {
            messageStore.updateStatus(message, status, now);
        }
    }

    /**
     * The limit applies only to admins without a tunnel name. A positive channel user count
     * replaces the configured seconds. A value of 0 or less means no limit. For example, 60 gives
     * 60000 ms.
     */
    private int getMaxDurationMs() {
        int maxSeconds = 0;
        if (client.isCurrentUserAdmin() && (tunnelName == null)) {
            maxSeconds = AppGlobals.getConfig().getMaxVoiceMessageDuration().getValue().intValue();
            if (contact instanceof ChannelWithSettings) {
                int userCount = ((ChannelWithSettings)contact).getUserCount();
                if (userCount > 0) {
                    maxSeconds = userCount;
                }
            }
        }
        return (maxSeconds > 0) ? (maxSeconds * 1000) : Integer.MAX_VALUE;
    }

    /**
     * Callback end. The recorder is detached under the lock and stopped outside it. An empty
     * recording only disconnects (when connected); otherwise the message is stored.
     */
    private void onStopped(int reason) {
        AudioSource recorder = null;
        synchronized (this) {
            recorder = this.recorder;
            this.recorder = null;
        }
        if (recorder != null) {
            recorder.stop();
        }
        ready = true;
        if (chunks.isEmpty()) {
            if (connected) {
                stopAndDisconnect();
            }
        } else {
            stopRecording();
            finishSending();
        }
        client.getTalkState().failOutgoing(this, reason);
    }

    /**
     * Closes the vox route opened by startVox, at most once per open, under pacingLock.
     */
    /**
     * Whether the host was told that this message started sending (told once).
     */
    public synchronized boolean isStartNotified() {
        return startNotified;
    }

    public synchronized void setStartNotified() {
        startNotified = true;
    }

    /**
     * Runs the callback once, when the message stops; at once when it has already stopped.
     */
    public void addDoneCallback(Runnable callback) {
        synchronized (this) {
            if (!stopped) {
                synchronized (doneCallbacks) {
                    doneCallbacks.add(callback);
                }
                return;
            }
        }
        callback.run();
    }

    @Override
    public void release() {
        releaseWakeLock();
        super.release();
    }

    public void releaseWakeLock() {
        AudioRouter router = Analytics.getAudioRouter();
        if (router == null) {
            return;
        }
        synchronized (pacingLock) {
            if (pacingLock.isEnabled()) {
                router.closeRoute();
                pacingLock.setEnabled(false);
            }
        }
    }

    /**
     * notifyRouteChanged fires only on the transition out of wakeLocked.
     */
    public void stopRecording() {
        AudioRouter router = Analytics.getAudioRouter();
        if (router == null) {
            return;
        }
        synchronized (this) {
            if (!wakeLocked) {
                return;
            }
            wakeLocked = false;
        }
        router.notifyRouteChanged();
    }

    /**
     * With no audio source, the route starts once and the first task runs on the UI thread. Later
     * tasks, and tasks while recording, go through TaskRunner. stop() resets callbackPosted.
     */
    public void postTask(Runnable task) {
        AudioRouter router = Analytics.getAudioRouter();
        if (getIsNotRecording() && (router != null)) {
            AudioRouter current = Analytics.getAudioRouter();
            if (getIsNotRecording() && (current != null)) {
                boolean startRoute = false;
                synchronized (this) {
                    if (!wakeLocked) {
                        wakeLocked = true;
                        startRoute = true;
                    }
                }
                if (startRoute) {
                    current.startRoute();
                }
            }
            boolean runLater = false;
            synchronized (this) {
                if (!callbackPosted) {
                    runLater = true;
                    callbackPosted = true;
                }
            }
            if (runLater) {
                router.runOnUi(task);
            } else {
                app.device.TaskRunner.runWith(task, null);
            }
        } else {
            app.device.TaskRunner.runWith(task, null);
        }
    }

    /**
     * Runs once (stopped). The recorder is stopped and decrementLiveCount is called after the lock
     * is released. The outbox is stored by finishSending before any disconnect.
     */
    public void stop() {
        stopRecording();
        AudioSource recorder = null;
        boolean unregister = false;
        synchronized (this) {
            if (stopped) {
                return;
            }
            outbox.setDeferred(false);
            finishSending();
            // Disconnects only if a connection exists or is pending, and never twice.
            if (!disconnecting && (waitingForConnect || connected)) {
                stopAndDisconnect();
            }
            if (state == 0) {
                contact.setBusy(false);
                if (!connected && hasChunks()) {
                    failSend(false);
                }
            }
            stopped = true;
            AudioRouter router = Analytics.getAudioRouter();
            if (callbackPosted && (router != null)) {
                callbackPosted = false;
                router.runLater(null);
            }
            if (this.timer != null) {
                this.timer.stop();
                this.timer = null;
            }
            recorder = this.recorder;
            this.recorder = null;
            if (sendTask != null) {
                sendTask.cancel();
                sendTask = null;
            }
            if (onFinished != null) {
                onFinished.invoke(this);
                onFinished = null;
            }
            pendingEncode = false;
            waitingForConnect = false;
            ready = false;
            // Read and cleared under the lock so decrementLiveCount runs only once.
            unregister = registeredWithQueue;
            registeredWithQueue = false;
        }
        if (recorder != null) {
            recorder.stop();
        }
        if (unregister) {
            client.getTalkState().decrementLiveCount();
        }
        List<Runnable> done;
        synchronized (doneCallbacks) {
            done = new ArrayList<>(doneCallbacks);
            doneCallbacks.clear();
        }
        for (Runnable r : done) {
            r.run();
        }
    }

    public void setEndReason(EndReason value) {
        endReason = value;
    }

    /**
     * Live start, state 0. The message registers with the queue once; stop, switchToOffline,
     * startOffline and a broken tunnel undo this.
     */
    public synchronized void startTo(Contact contact, String text, ChannelUser channel, AudioSource recorder, ConnectRequest sendTask, String sessionId) {
        this.contact = contact;
        // && binds tighter than ||. A message is relayed if the contact is a priority-mode
        // channel, or if a history store exists and the contact is a non-special type 0 contact.
        // Either way, low latency must also be supported.
        relayed = contact instanceof ChannelWithSettings && ((ChannelWithSettings)contact).isPriorityMode() || messageStore != null && contact.getType() == 0 && !contact.isSpecial();
        relayed = relayed && client.isLowLatencySupported();
        lowLatency = contact instanceof ChannelWithSettings && ((ChannelWithSettings)contact).isPriorityMode();
        deferred = contact.isGroup();
        if (contact instanceof ChannelWithSettings) {
            ChannelWithSettings channel2 = (ChannelWithSettings)contact;
            // Mode 2 or 3 channels with no text, no channel user and no user flags get the text
            // "admin".
            if (channel2.isModeTwoOrThree() && !channel2.hasUserFlag4() && !channel2.hasAnyUserFlag() && ImageUtils.isEmpty(text) && (channel == null)) {
                this.text = "admin";
            } else {
                this.text = text;
            }
        } else {
            this.text = text;
        }
        this.channel = channel;
        this.recorder = recorder;
        this.sendTask = sendTask;
        this.sessionId = sessionId;
        tunnel = null;
        state = 0;
        this.contact.setBusy(true);
        outbox.setSource(contact, this.text, getChannelName());
        itemSize = recorder.getBitsPerSample();
        key = recorder.getName();
        payload = recorder.getData();
        if (!registeredWithQueue) {
            client.getTalkState().incrementLiveCount();
            registeredWithQueue = true;
        }
    }

    /**
     * A null key disables encryption. keyProvider transforms each chunk in sendPending and the
     * header payload in switchToOfflineLocation.
     */
    public synchronized void setEncryptionKey(Codec key) {
        encryptionKey = key;
        if (key != null) {
            keyProvider = Analytics.getConnection().getEncoder();
            keyProvider.attachCodec(key);
        } else {
            keyProvider = null;
        }
    }

    /**
     * Offline start: state 1 with no connect request. It leaves the live queue, and the null task
     * passed to onConnected matches the null sendTask, so the message counts as connected
     * immediately, as vox, with no encoder.
     */
    public synchronized void startOffline(Contact contact, AudioSource recorder) {
        this.contact = contact;
        this.text = null;
        this.channel = null;
        this.recorder = recorder;
        sendTask = null;
        tunnel = null;
        state = 1;
        itemSize = recorder.getBitsPerSample();
        key = recorder.getName();
        payload = recorder.getData();
        outbox.setSource(contact, text, getChannelName());
        if (registeredWithQueue) {
            client.getTalkState().decrementLiveCount();
            registeredWithQueue = false;
        }
        onConnected(null, null, false, true, null, 0L);
    }

    public void setStartTime(long value) {
        startTime = value;
    }

    /**
     * Replaces the buffered chunks and sets pendingEncode, so sending starts after connect.
     */
    public synchronized void restoreBuffers(Contact contact, int itemSize, List<byte[]> chunks, ConnectRequest sendTask) {
        this.contact = contact;
        this.sendTask = sendTask;
        this.deferred = contact.isGroup();
        this.itemSize = itemSize;
        this.chunks.clear();
        this.chunks.addAll(chunks);
        pendingEncode = true;
    }

    /**
     * The outbox uses the tunnel's buffer. onConnected gets no location, so no encoder is created
     * here.
     */
    public synchronized void startTunnel(Contact contact, AudioSource recorder, OutgoingTunnel tunnel, String sessionId) {
        this.contact = contact;
        deferred = contact.isGroup();
        text = null;
        channel = null;
        this.recorder = recorder;
        sendTask = null;
        this.sessionId = sessionId;
        this.tunnel = tunnel;
        state = 0;
        this.contact.setBusy(true);
        itemSize = recorder.getBitsPerSample();
        key = recorder.getName();
        payload = recorder.getData();
        outbox.setEmail(tunnel.getBuffer());
        outbox.setSource(contact, text, getChannelName());
        this.tunnel.markActive();
        if (!registeredWithQueue) {
            client.getTalkState().incrementLiveCount();
            registeredWithQueue = true;
        }
        // The null task matches sendTask, which was just set to null.
        onConnected(null, this.tunnel.getTunnel(), tunnel.isRemote(), false, null, 0L);
    }

    /**
     * tickTask is signalled first. Disconnect happens now only if nothing remains to send;
     * otherwise run() disconnects once the buffer drains.
     */
    public void cancelAndStop() {
        tickTask.setAndSignal();
        synchronized (this) {
            canceled = true;
        }
        outbox.setDeferred(false);
        AudioSource recorder = this.recorder;
        if (recorder != null) {
            recorder.stop();
        }
        if (!connected && !relayed && (sendTask != null)) {
            sendTask.cancel();
        }
        synchronized (this) {
            // While still waiting for connect, disconnect now only if nothing was recorded.
            if (waitingForConnect) {
                if (!hasChunks()) {
                    stopAndDisconnect();
                    waitingForConnect = false;
                }
            } else if (!hasPendingData()) {
                stopAndDisconnect();
            }
        }
        stopRecording();
        finishSending();
        releaseWakeLock();
    }

    /**
     * Only deferred messages with an unchanged history store can switch. A live message becomes
     * offline; an already offline one returns true; all others return false.
     */
    public synchronized boolean switchToOffline() {
        if (deferred && (messageStore != null) && (messageStore == client.getHistoryManager())) {
            if (state == 0) {
                if (tunnel != null) {
                    tunnel = null;
                    LogKt.logVerbose("Switching tunnel message to offline due to client sign out");
                } else {
                    LogKt.logVerbose("Switching message to offline due to client sign out");
                }
                state = 1;
                contact.setBusy(false);
                if (registeredWithQueue) {
                    client.getTalkState().decrementLiveCount();
                    registeredWithQueue = false;
                }
                return true;
            }
            if (state == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * History resends (state 2) always proceed. Live messages proceed when they are connected with
     * pending data, or relayed and still waiting for connect. Offline messages never proceed. A
     * relayed message that is not yet connected returns true without a timer; onConnected calls
     * this again.
     */
    public synchronized boolean ensureSend() {
        if ((state != 2) &&
                ((state != 0) ||
                        (!hasPendingData() || !connected) &&
                                (!relayed || !waitingForConnect))) {
            return false;
        }
        if (relayed && !connected) {
            return true;
        }
        if (timer == null) {
            // The tick is one chunk duration, at least 50 ms. For example, itemSize 20 gives 50 ms
            // and itemSize 60 gives 60 ms. The timer is created once and is cleared by run, stop
            // and switchToOfflineLocation.
            long duration = Math.max(50, itemSize);
            timer = new BackgroundTimer();
            timer.schedule(duration, this, "message out background");
        }
        return true;
    }

    /**
     * The talk state's current send has ended: it stops (once) and gives back its audio route.
     */
    public void onStop() {
        stop();
        releaseWakeLock();
    }

    /**
     * Kept through a sign-out only when it can go on offline (see switchToOffline).
     */
    public boolean canResume() {
        return switchToOffline();
    }

    /**
     * A live send that failed can still be retried later only as a deferred message of the
     * current history store; any other is ended.
     */
    public synchronized boolean canRetry() {
        return deferred && (messageStore != null) && (messageStore == client.getHistoryManager());
    }

    public app.expiry.OutgoingMessage getEncoder() {
        return encoder;
    }

    public boolean getAgcEnabled() {
        return agcEnabled;
    }

    public int getBitrate() {
        return bitrate;
    }

    public com.seldezo.client.core.Contact getRoute() {
        return route;
    }

    public String getTunnelName() {
        return tunnelName;
    }

    public Encoder getEncryptionKey() {
        return keyProvider;
    }

    public EndReason getEndReason() {
        return endReason;
    }

    public QueuedMessage getOutbox() {
        return outbox;
    }

    public boolean getIsNotRecording() {
        return audioSource == null;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public boolean getIsTransmitting() {
        return isReady() && hasChunks() && !isPaused();
    }

    public long getStartTime() {
        return startTime;
    }

    public int getLevel() {
        AudioSource recorder = this.recorder;
        if (recorder != null) {
            // An encoder's getSampleRate is its recorder's peak level scaled by the gain.
            return recorder.getSampleRate();
        }
        return 0;
    }

    public int getElapsedMs() {
        if ((recorder != null) && (recordStart > 0)) {
            return (int)(SystemClock.elapsedRealtime() - recordStart);
        }
        return 0;
    }

    public ButtonSourceType getMode() {
        return mode;
    }

    public int getState() {
        return state;
    }

    public SortableName getAudioSource() {
        return audioSource;
    }

    public boolean isWakeLocked() {
        boolean enabled;
        synchronized(pacingLock) {
            enabled = pacingLock.isEnabled();
        }
        return enabled;
    }

    public boolean isUnderrun() {
        return offlineSwitched;
    }

    public boolean isRelayed() {
        return relayed;
    }

    public boolean isReady() {
        return ready && (connected || relayed);
    }

    public boolean isPureVox() {
        return connected && !connectedAsVox && !offlineSwitched;
    }

    /**
     * True until the connect request has answered.
     */
    public synchronized boolean isConnecting() {
        return waitingForConnect;
    }

    public synchronized boolean isPaused() {
        return (waitingForConnect && !relayed) || !ready || inQueueCall;
    }

    public boolean isOffline() {
        return (state == 1) || ! connected;
    }

    public boolean isFinished() {
        return (!waitingForConnect && (!connected || finished)) &&
                (!relayed || canceled);
    }

    public boolean isStarted() {
        return tunnelReady;
    }

    /**
     * Relayed: data counts as pending while waiting for connect or before an encoder exists,
     * unless canceled. After that, only unsent chunks with an encoder count. Non-relayed: an
     * encoder plus unsent chunks.
     */
    public boolean hasPendingData() {
        if (relayed) {
            if (((encoder == null) && !waitingForConnect) || canceled) {
                if ((encoder != null) && (sendIndex >= 0) && (sendIndex < chunks.size())) {
                    return true;
                }
                return false;
            }
            return true;
        } else {
            if ((encoder != null) && (sendIndex >= 0) && (sendIndex < chunks.size())) {
                return true;
            }
            return false;
        }
    }

    public boolean getIsCanceled() {
        return canceled;
    }

    public boolean getIsTunneled() {
        return tunnel != null;
    }

    /**
     * Result of the tunnel pause. On failure, lastPacketTime is reset and failSend runs.
     */
    public void onSendDone(SendTunnelPauseTask task, OutgoingTunnel tunnel) {
        finished = true;
        waitingForPause = false;
        if (!task.isPaused()) {
            tunnel.lastPacketTime = 0L;
            failSend(task.hasLostPackets());
        } else {
            sentDisconnect = true;
            updateStatus();
        }
        contact.setBusy(false);
        client.getTalkState().removeFinishedMessages();
    }

    /**
     * Timer tick. Once drained, the timer stops and a disconnect starts. If stopAndDisconnect
     * declines, the message is marked finished here, and removal from the talk state happens
     * outside the lock.
     */
    @Override
    public void run() {
        sendPending();
        boolean finished = false;
        synchronized (this) {
            if (!hasPendingData()) {
                if (state == 2) {
                    client.sendDiagnostic(outbox.getId(), "done sending data", true, false);
                }
                if (this.timer != null) {
                    this.timer.stop();
                    this.timer = null;
                }
                if (!stopAndDisconnect()) {
                    this.finished = true;
                    finished = true;
                }
            }
        }
        if (finished) {
            client.getTalkState().removeFinishedMessages();
        }
    }

    /**
     * Ignores requests that are no longer current. On rejection, tunnelReady takes the inbox-full
     * result. onOutgoingStarted is called whether or not the request was accepted.
     */
    public void onTaskFinished (ConnectRequest task) {
        if (task != sendTask) {
            return;
        }
        if (!task.isAccepted()) {
            tunnelReady = task.isInboxFull();
            if  (tunnelReady) {
                contact.onInboxFull();
            }
            synchronized (this) {
                waitingForConnect = false;
            }
            if (state == 2) {
                retryOutgoing();
            } else if (canceled) {
                stopAndDisconnect();
            }
            client.getTalkState().cancelRecipient(contact);
        }

        // Non-special type 0 contacts are removed after a non-retryable rejection.
        client.getTalkState().onOutgoingStarted(this, task);
        if ((contact.getType() == 0) &&
                !contact.isSpecial() &&
                !task.isAccepted() &&
                !task.isRetryable()) {
            client.postRemoveChannel(contact.getName());
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (keyProvider != null) {
            sb.append("encrypted ");
        } else {
            sb.append("unencrypted ");
        }
        if (tunnel != null) {
            sb.append("tunneled ");
        }
        sb.append("message out [");
        sb.append(flags);
        sb.append("] to ");
        sb.append(contact);
        if (!ImageUtils.isEmpty(text)) {
            sb.append("/").append(text);
        }
        if (channel != null) {
            sb.append("/").append(channel);
        }
        if ((recorder != null) && !canceled) {
            sb.append(" (");
            sb.append(recorder.getName());
            sb.append(", ");
            sb.append(recorder.getChannels());
            sb.append(" Hz, ");
            sb.append(recorder.getLength());
            sb.append(" packets/second");
            ConfigStore settings = AppGlobals.getConfig();
            if (agcEnabled) {
                sb.append(", agc");
            }
            boolean enableDenoise = settings.getEnableNoiseSuppression().getValue();
            if (enableDenoise) {
                sb.append(", denoise");
            }
            sb.append(")");
        } else {
            sb.append(" (");
            // bitrate holds bytes per second; multiplying by 8 gives bits.
            sb.append(bitrate * 8);
            sb.append(" bps, ");
            sb.append(packetCount);
            sb.append(" packets)");
        }
        return sb.toString();
    }

    /**
     * onConnected: after the lock, resumes the recorder, and starts sending only for ready relayed
     * messages.
     */
    public void onConnected(ConnectRequest task, ServerAddress location, boolean direct, boolean eco, String voiceChannel, long sessionId) {
        boolean load = false;
        synchronized (this) {
            // Only the current connect request counts, so a request replaced by
            // switchToOfflineLocation is ignored. startOffline and startTunnel pass null, which
            // matches their null sendTask. The message is marked connected only on the first call
            // and never after stop.
            if (task == sendTask) {
                waitingForConnect = false;
                if (!stopped && !connected) {
                    connected = true;
                    connectedAsVox = eco;
                    outbox.setSubchannel(voiceChannel);
                    outbox.setState(contact, sessionId);
                    if (state == 2) {
                        client.sendDiagnostic(outbox.getId(), "connected", true, false);
                    }
                    if (!chunks.isEmpty()) {
                        updateStatus();
                    }
                    // The new encoder inherits the previous encoder's sequence, or the tunnel
                    // delay, so numbering continues after a location change. The nested lock is on
                    // the same monitor and is reentrant.
                    if (location != null) {
                        synchronized (this) {
                            int sequence = 0;
                            if (encoder != null) {
                                sequence = encoder.getSequence();
                            } else if (tunnel != null) {
                                sequence = tunnel.getDelay();
                            }
                            encoder = RelayServer.getInstance().createTransfer(location, flags, itemSize, direct);
                            encoder.setSequence(sequence);
                        }
                    }
                    load = true;
                }
            }
        }
        if (load) {
            resumeIfNeeded();
            synchronized (this) {
                if (!ready || !relayed) {
                    return;
                }
            }
            ensureSend();
        }
    }

    /**
     * Only for priority-channel messages, and only while no encoder exists. The transfer is
     * direct.
     */
    public void startLowLatency(Contact contact) {
        synchronized (this) {
            if (!lowLatency || (encoder != null)) {
                return;
            }
            ServerAddress location = contact.getDefaultAddress();
            if (location == null) {
                LogKt.logVerbose("(MESSAGE) Unable to start low latency message to " + contact + ": No locations available");
                return;
            }
            LogKt.logVerbose("(MESSAGE) Starting low latency message to " + contact + " at " + location);
            encoder = RelayServer.getInstance().createTransfer(location, flags, itemSize, true);
            encoder.setSequence((tunnel != null) ? tunnel.getDelay() : 0);
        }
    }

    /**
     * Runs once. inQueueCall makes isPaused report paused while tickTask is posted.
     */
    public void startVox() {
        if (started) {
            return;
        }
        started = true;
        AudioRouter router = Analytics.getAudioRouter();
        if (getIsNotRecording() && (router != null)) {
            synchronized (pacingLock) {
                if (!pacingLock.isEnabled()) {
                    router.acquireFocus();
                    pacingLock.setEnabled(true);
                }
            }
        }
        ActionSink sink = client.getActionSink();
        if ((sink != null) && (
                (mode != ButtonSourceType.Vox) ||
                client.isRunning())) {
            inQueueCall = true;
            sink.playShortAlert(tickTask);
            inQueueCall = false;
        }
    }

    /**
     * The first call attaches the sink and source; later calls only resume. The gain value is the
     * unread count, and only when agc is off.
     */
    public void startRecording() {
        if (recorderAttached) {
            resumeIfNeeded();
        } else {
            AudioSource source = recorder;
            if (source == null) {
                return;
            }
            recorderAttached = true;
            source.setSink(this);
            int unreadCount = 0;
            if (!agcEnabled) {
                MessageEnvironment roster = AppGlobals.getRoster();
                if (roster != null) {
                    unreadCount = roster.getUnreadCount();
                }
            }
            // A canceled message never attaches the source.
            synchronized (this) {
                if (canceled) {
                    return;
                }
                source.attach(audioSource);
            }
            if (source.isEnabledFor(unreadCount, AppGlobals.getConfig().getRecordingAutomaticGainEnabled().getValue())) {
                LogKt.logVerbose("(AUDIO) Recorder gain set to " + unreadCount + " dB");
            }
        }
    }

    /**
     * Re-routes a live message to the contact's offline location. It is skipped for stopped,
     * finished, disconnecting or offline messages, after a previous switch, and for connected
     * non-group contacts.
     */
    public void switchToOfflineLocation() {
        ConnectRequest cf;
        synchronized (this) {
            if (stopped || finished || sentDisconnect ||
                    disconnecting || (state != 0) ||
                    offlineSwitched || connectedAsVox ||
                    (connected && !contact.isGroup())) {
                return;
            }

            ServerAddress location = (contact instanceof app.roster.User) ? ((app.roster.User) contact).getAlternateAddress() : null;
            if (location == null) {
                return;
            }
            if (tunnel == null) {
                if ((encoder != null) && location.matches(encoder.getMessage())) {
                    return;
                }
            }
            // Offline size check including the next chunk. For example, 100 chunks of 20 ms give
            // 101 * 20 = 2020 ms, which is compared with the offline maximum.
            if (((chunks.size() + 1) * itemSize) > client.getMaxOfflineDurationMs()) {
                return;
            }

            com.seldezo.client.accounts.BaseAccount accounts = client.getAccount();
            ContactList contacts = client.getContacts();
            AccountDisplayName display = new AccountDisplayName(accounts, contacts);

            Contact contact = this.contact;
            cf = new ConnectRequest(
                    client,
                    contact,
                    flags,
                    key,
                    (keyProvider != null) &&
                    (payload != null) ? keyProvider.transform(payload) : payload,
                    itemSize,
                    encryptionKey,
                    sessionId,
                    text,
                    (channel != null) ? channel.getName() : null,
                    location,
                    0L,
                    ((contact.getType() == 0) && !contact.isSpecial()) ? outbox.getId() : null,
                    agcEnabled,
                    display);
            if (cf.isFailed()) {
                return;
            }

            // The old request is cancelled only after sendTask has been replaced, so its late
            // onTaskFinished call is ignored. sendIndex goes back to 0, so every buffered chunk is
            // resent through the new location. connectedAsVox and offlineSwitched block a second
            // switch.
            boolean tunneled = tunnel != null;
            tunnel = null;
            ConnectRequest request = sendTask;
            sendTask = cf;
            if (request != null) {
                request.cancel();
            }
            if (connected) {
                relayed = true;
            }
            connected = false;
            connectedAsVox = true;
            if (this.timer != null) {
                this.timer.stop();
                this.timer = null;
            }
            encoder = null;
            sendIndex = 0;
            waitingForConnect = true;
            offlineSwitched = true;
            LogKt.logVerbose("Switching a " +
                    (tunneled ? "tunnel" : "") +
                    " message [" + flags + "] to " + contact +
                    " offline location (" + location + ")");
        }

        // Executed outside the lock; its result returns through onTaskFinished.
        cf.execute(
                TimerManager.getInstance().getState(),
                () -> onTaskFinished(cf));
    }

    @Override
    public void onData(byte[] buffer, int offset, int length) {
        // After cancel or stop, incoming data is dropped only if nothing was recorded yet.
        if ((canceled || stopped) && (chunks.size() == 0)) {
            return;
        }
        if ((buffer == null) || (offset < 0) || (buffer.length < offset + length)) {
            return;
        }
        boolean canceledByLimit = false;
        byte[] data;
        // A broken tunnel halts a non-deferred message. A deferred one falls back to offline
        // (state 1) and leaves the live queue.
        if ((tunnel != null) && !tunnel.isAvailable()) {
            if (!deferred) {
                LogKt.logVerbose("Halting outgoing message due to broken tunnel");
                canceledByLimit = true;
            } else {
                LogKt.logVerbose("Switching tunnel message to offline due to broken tunnel");
                if ((state == 0) && registeredWithQueue) {
                    client.getTalkState().decrementLiveCount();
                    registeredWithQueue = false;
                }
                state = 1;
                contact.setBusy(false);
                tunnel = null;
            }
        }

        // Enforce limits
        int size = (chunks.size() + 1) * itemSize;
        // Checked before the chunk is added. size already includes it: for example, 99 chunks of
        // 20 ms give 2000 ms. 65536 chunks is a hard cap whatever the duration.
        if (!canceledByLimit) {
            if (chunks.size() >= 65536) {
                LogKt.logVerbose("Reached limit of audio message size");
                endReason = EndReason.MAX_DURATION_EXCEEDED;
                canceledByLimit = true;
            } else if (size > getMaxDurationMs()) {
                LogKt.logVerbose("Reached server config limit of audio message duration");
                endReason = EndReason.MAX_DURATION_EXCEEDED;
                canceledByLimit = true;
            } else if (((state == 1) || offlineSwitched || connectedAsVox) &&
                    (size > client.getMaxOfflineDurationMs())) {
                LogKt.logVerbose("Reached limit of offline audio message duration");
                endReason = EndReason.MAX_DURATION_EXCEEDED;
                canceledByLimit = true;
            }
        }

        // Process data
        if (!canceledByLimit) {
            synchronized (this) {
                data = AudioUtils.allocateBytes(length);
                System.arraycopy(buffer, offset, data, 0, length);
                // The first chunk creates the recents entry and stores the outbox. Channels report
                // the connect request's recipient count (0 without a request); other contacts
                // report 1.
                if (chunks.size() == 0) {
                    ConnectRequest request = sendTask;
                    client.getMessages().addOutgoingStatus(contact,
                            outbox.getPrefix(),
                            outbox.getUrl(),
                            timestamp,
                            outbox.getId(),
                            outbox.getStatus(),
                            (contact instanceof ChannelWithSettings) ? ((request != null) ? request.getRecipientCount() : 0) : 1,
                            tunnelName);
                    HistoryManager store = client.getHistoryManager();
                    if (store != null) {
                        store.saveItem(outbox);
                    }
                    updateStatus();
                }

                // recordStart is backdated by one chunk duration, so the elapsed time includes the
                // first chunk.
                long now = SystemClock.elapsedRealtime();
                int delay = (recorder != null) ? recorder.getBitsPerSample() : 0;
                if (chunks.isEmpty()) {
                    recordStart = now - delay;
                    totalBytes = 0;
                    bitrate = 0;
                    packetCount = 0;
                }
                totalBytes += data.length;
                packetCount++;
                // bitrate is in bytes per second. For example, 50 chunks of 100 bytes at 20 ms
                // give 5000 * 1000 / 1000 = 5000.
                long dataDuration = (chunks.size() + 1) * delay;
                if (dataDuration > 0) {
                    bitrate = (int)((totalBytes * 1000) / dataDuration);
                }
                // The tunnel delay accumulates here and is later used as the starting sequence for
                // an encoder.
                if (tunnel != null) {
                    tunnel.markActive();
                    tunnel.setDelay(tunnel.getDelay() + chunks.size());
                }
                chunks.add(data);
            }

            // Chunks are sent as they arrive once a transport exists. Until then they stay
            // buffered and are sent after connect.
            if (connected || (encoder != null)) {
                sendPending();
            }
            // These checks run after adding and look one chunk ahead, so recording stops before
            // the next chunk would exceed a limit.
            if (chunks.size() == 65536) {
                LogKt.logVerbose("Reached limit of audio message size");
                endReason = EndReason.MAX_DURATION_EXCEEDED;
                canceledByLimit = true;
            } else if (itemSize + size > getMaxDurationMs()) {
                LogKt.logVerbose("Reached server config limit of audio message duration");
                endReason = EndReason.MAX_DURATION_EXCEEDED;
                canceledByLimit = true;
            } else if (((state == 1) || offlineSwitched || connectedAsVox) &&
                    (size + itemSize > client.getMaxOfflineDurationMs())) {
                LogKt.logVerbose("Reached limit of offline audio message duration");
                endReason = EndReason.MAX_DURATION_EXCEEDED;
                canceledByLimit = true;
            }
        }
        // Cancels once, and clears the manager's current outgoing message only if it is this one.
        if (canceledByLimit && !canceled) {
            cancelAndStop();
            MessageManager manager = client.getTalkState();
            if (this == manager.getOutgoingMessage()) {
                manager.cancelOutgoing();
            }
        }
    }

    /**
     * History resend, state 2: no audio source, route or tunnel name. The supplied outbox is used
     * as is.
     */
    OutgoingVoiceMessage(ClientCore client, QueuedMessage outbox, Function1<OutgoingVoiceMessage, Unit> onFinished) {
        MessageEnvironment roster = AppGlobals.getRoster();
        boolean arePluginsConnected = (roster != null) && roster.isConnected();
        agcEnabled = arePluginsConnected;
        this.client = client;
        this.audioSource = null;
        this.mode = ButtonSourceType.History;
        this.route = null;
        this.tunnelName = null;
        state = 2;
        messageStore = client.getHistoryManager();
        userId = client.getChannelName();
        this.outbox = outbox;
        this.onFinished = onFinished;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onComplete() {
        onStopped(0);
    }

    @Override
    public void onClose() {
        onStopped(2);
    }

    @Override
    public void onCancel() {
        onStopped(1);
    }

    @Override
    public void onFinish() {
        onStopped(3);
    }

    /**
     * Flushing marks the message ready with pending data, so the resume logic can start sending.
     */
    @Override public void onFlush() {
        synchronized (this) {
            pendingEncode = true;
            ready = true;
        }
        resumeIfNeeded();
    }

    /**
     * Called by the tunnel pause task on the first server acknowledgement, before the task
     * completes and onSendDone runs.
     */
    void onPauseAcknowledged() {
        waitingForPause = false;
        LogKt.logVerbose("(MESSAGE) Tunnel pause [" + ((tunnel != null) ? tunnel.sortIndex : 0) + "] acknowledged by the server");
    }

    /**
     * The pause task of this message's tunnel; it reports its first acknowledgement to owner.
     */
    class TunnelPauseHandler extends SendTunnelPauseTask {
        final OutgoingVoiceMessage owner = OutgoingVoiceMessage.this;

        TunnelPauseHandler(ClientCore session, Contact to, ServerAddress server, boolean tcp, String messageId, int tunnelId, int size) {
            super(session, to, server, tcp, messageId, tunnelId, size);
        }
    }
}
