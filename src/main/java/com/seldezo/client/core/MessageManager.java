/*
 * Coordinates the client's voice messages. It tracks one outgoing message being recorded and sent,
 * outgoing messages still finishing in sendingMessages, a queue of incoming messages, and the
 * single incoming message allowed to play. Packets reach onPacket, which either feeds a queued
 * message by its packet id or builds a new one from a tunnel through addIncomingMessage.
 * onMessageReady and pickNextIncoming then apply flag, selection, solo, busy and mute rules to
 * decide which message becomes activeMessage. A new active message gets audio through
 * attachListener and starts in onAudioDeviceAcquired; onMessageStopped clears it and calls
 * updateSendingState to start the next one. The queues and message fields are guarded by this
 * object's monitor and listeners by the set's own monitor, and a nonzero disabledFlags (set
 * through addWakeLock, removeWakeLock and switchToMessage) blocks both sending and playback.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import com.seldezo.client.accounts.AccountDisplayName;
import com.seldezo.client.core.analytics.MessageEvent;
import com.seldezo.client.core.incoming.MessageEnvironment;
import com.seldezo.core.AlertResolver;
import com.seldezo.core.ContentKind;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TimerManager;
import com.seldezo.platform.audio.AudioParams;
import com.seldezo.platform.timer.BackgroundTimer;
import com.seldezo.pttbuttons.ButtonSourceType;

import app.audio.events.SortableName;
import app.core.audio.AudioRouter;
import app.audio.stream.AudioSource;
import app.audio.stream.AudioStreamManager;
import app.device.Clock;
import app.device.TaskExecutor;
import app.events.Event;
import app.expiry.RelayServer;
import app.format.DisableReasons;
import app.history.HistoryItem;
import app.history.HistoryManager;
import app.history.MessageItem;
import app.history.QueuedMessage;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;
import app.session.BooleanHolder;
import app.session.LongValue;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.session.TaskRunner;
import app.text.TextBuilders;
import app.transport.api.Codec;
import app.transport.api.Encoder;
import chat.messages.ContactMessage;
import chat.messages.MessageAdapter;
import chat.messages.MessageListener;
import chat.messages.MessageSession;
import chat.messages.VoiceInEnd;
import chat.messages.VoiceOutStart;
import chat.messages.restriction.RestrictionPolicy;
import contact.ContactStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Incoming messages carry bits set through addFlags that record why they did not play.
 * pickNextIncoming reports 8 as untrusted, 1 as non-solo, 32 as muted, 16 as bk playback over and
 * 32768 as canceled. onMessageReady adds 2 for busy or restricted messages and 4 for a sender that
 * does not match the selection.
 */
public class MessageManager implements MessageSession {

    /**
     * Client core that receives this class's callbacks (busy state, events, errors, play notices)
     * and supplies contacts, history, settings and the work queue selection.
     */
    private final ClientCore host;

    /**
     * Tunnels by contact and by id plus pending outgoing tunnels. reset and setKeepMessages clear
     * it, and onPacket, createOrReuseStream and the cancel methods read and change it.
     */
    private final TunnelManager cache;

    /**
     * Built once so that every startCacheTimer call schedules the same runnable,
     * checkCachedMessages.
     */
    private final Runnable cacheRunnable;

    /**
     * The one incoming message that owns playback, or null. It is assigned under this lock, but
     * several getters read it without the lock into a local before testing it.
     */
    private IncomingMessage activeMessage;

    /**
     * Message that stop() replays. setActiveRecipient sets it, and updateLastPlayed swaps in a
     * newer copy of the same message that arrived under another packet id.
     */
    private IncomingMessage lastPlayed;

    /**
     * The single message being recorded or sent. releaseOutgoing clears it and moves it to
     * sendingMessages when it has started but not finished.
     */
    private OutgoingVoiceMessage outgoingMessage;

    // Bit mask of reasons for which sending and playback are disabled
    private int disabledFlags;

    /**
     * Last value posted by updateStatusFlags as event 110 or 111, so the event fires only on a
     * change.
     */
    private boolean sendingFlag;

    /**
     * Last state reported to TimerManager, so the "messages" status is changed only when the
     * answer flips.
     */
    private boolean hasMessagesFlag;

    /**
     * Non-null while a cache check is scheduled; startCacheTimer creates or stops it.
     */
    private TaskRunner cacheTimer;

    /**
     * Next id returned by getState, starting at 16777216. newPacketId yields values whose
     * magnitude stays below 32768, so ids from getState can never equal a packet id in the shared
     * flags field.
     */
    private int nextId;

    /**
     * Live message counter. incrementLiveCount reports online on 0 to 1, decrementLiveCount
     * reports offline on 1 to 0, and setKeepMessages forces it back to 0.
     */
    private int checkPending;

    /**
     * Resolver returned by getContacts and getMessageSource; setContacts replaces it.
     */
    private AlertResolver<ContactMessage> messageSource;

    /**
     * Per contact id, the incoming message last made active for that contact. It is a
     * ConcurrentHashMap because isBlocked and block read it without this lock.
     */
    private final Map<String, IncomingMessage> currentMessage;

    /**
     * Outgoing messages released from outgoingMessage while still sending, plus stored messages
     * from startOutgoing. removeFinishedMessages drops them once finished.
     */
    private final ObjectArrayList sendingMessages;

    /**
     * Incoming messages in arrival order. pickNextIncoming scans from index 0, so the oldest
     * eligible message plays first.
     */
    private final ObjectArrayList incomingMessages;

    /**
     * Guarded by its own monitor rather than this one, so adding or removing a listener does not
     * wait on the message lock.
     */
    private final HashSet<MessageListener> listeners;

    /**
     * Starts idle: no timer, no counter and no active or outgoing message. The message resolver is
     * built from the app config and can later be swapped through setContacts.
     */
    public MessageManager(ClientCore host) {
        this.currentMessage = new ConcurrentHashMap<>();
        this.sendingMessages = new ButtonList();
        this.incomingMessages = new ButtonList();
        // 16777216 is 2^24, the lower bound of the getState id range.
        this.nextId = 16777216;
        this.listeners = new HashSet<>();

        this.host = host;
        this.cache = new TunnelManager(host);

        this.cacheRunnable = this::checkCachedMessages;

        this.messageSource = new MessageAdapter(AppGlobals.getConfig());
    }

    /**
     * Runs when disabledFlags turns from zero to nonzero or back. When flags are set, it ends any
     * outgoing message and stops the active one, then marks or unmarks every queued message with
     * bit 16 and lets updateSendingState resume playback if flags are clear.
     */
    private void startSwitching() {

        IncomingMessage stopped = null;

        synchronized (this) {

            // disabledFlags is read again here instead of being passed in, so a flag removed
            // between addWakeLock and this call leaves messages playing.
            if (this.disabledFlags != 0) {

                if (this.outgoingMessage != null) {
                    this.host.scheduleMessageEnd();
                }

                IncomingMessage active = this.activeMessage;
                if (active != null) {

                    // An unfinished message is muted and handed to stopMessage as done before
                    // being dropped. A finished one goes through clearActiveMessage, which also
                    // takes it off the queue. The same pair appears in every halt method.
                    if (!active.isFinished()) {
                        this.activeMessage.setMuted(true);
                        stopMessage(this.activeMessage, true);
                        this.activeMessage = null;
                        updateStatusFlags();
                    } else {
                        clearActiveMessage(false, false);
                    }
                    stopped = active;
                }
            }
        }

        // Listeners and the host are called after the lock is left. setBusyState receives false
        // while any disable bit is still set.
        if (stopped != null) {
            notifyListeners();
            this.host.setBusyState(this.disabledFlags == 0);
        }

        // Event 126 is posted to the host on both transitions, disabling and re-enabling.
        TextBuilders.postIntMessage(126, this.host);

        synchronized (this) {

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);
                if (this.disabledFlags == 0) {

                    // With flags clear, bit 16 is removed so pickNextIncoming no longer drops
                    // these messages as "bk playback over".
                    msg.removeFlags(16);
                } else {

                    msg.addFlags(16);
                }
            }
        }

        // Does nothing while flags remain set, so playback only resumes on the re-enabling call.
        updateSendingState();
    }


    /**
     * The flags field holds the packet id. When a message that isSameMessage as lastPlayed arrives
     * under a different id, it replaces lastPlayed so stop() replays the newest copy. An identical
     * id keeps the old object.
     */
    private void updateLastPlayed(IncomingMessage msg) {

        IncomingMessage last = this.lastPlayed;
        if (last != null &&
                last.flags != msg.flags &&
                last.isSameMessage(msg)) {

            this.lastPlayed = msg;
        }
    }


    /**
     * Listeners get no arguments and must read state back through the getters. The set stays
     * locked during every onEvent call.
     */
    private void notifyListeners() {

        synchronized (this.listeners) {

            for (MessageListener msgListener : this.listeners) {

                msgListener.onEvent();
            }
        }
    }


    /**
     * The common way to start the next queued message after a change. It returns without doing
     * anything while disabled, and while the host reconnects outside solo mode. Otherwise it asks
     * pickNextIncoming to play, preferring the contact selected in the work queue.
     */
    private void updateSendingState() {

        if (this.disabledFlags != 0) {
            return;
        }
        if (this.host.isReconnecting2() && !this.host.isSoloMode()) {
            return;
        }

        pickNextIncoming(true, this.host.getWorkQueue().getContact(), null);
    }


    /**
     * Recomputes both derived flags. Callers that already hold the lock re-enter it, since the
     * method is synchronized.
     */
    private synchronized void updateStatusFlags() {

        // Counts the active and outgoing messages and both queues. TimerManager gets setStatus
        // when the first message appears and setUserName when the last one goes.
        boolean hasMessages = ((this.outgoingMessage != null || this.activeMessage != null || this.sendingMessages.size() > 0 || this.incomingMessages
                .size() > 0));
        if (hasMessages != this.hasMessagesFlag) {

            this.hasMessagesFlag = hasMessages;
            if (hasMessages) {

                TimerManager.getInstance().setStatus("messages");
            } else {

                TimerManager.getInstance().setUserName("messages");
            }
        }

        // Covers only the active and outgoing messages. Event 110 is posted on becoming true and
        // 111 on becoming false.
        boolean sending = (this.outgoingMessage != null || this.activeMessage != null);
        if (sending != this.sendingFlag) {

            this.sendingFlag = sending;

            this.host.postEvent(new Event((sending ? 110 : 111)));
        }
    }

    /**
     * Returns true when any per-contact entry was removed because its contact is gone or pending
     * deletion. The store is cast to ContactList, so callers must pass one; refreshContactsCheck
     * does.
     */
    private boolean removeStaleEntries(ContactStore contacts) {

        ArrayList<String> staleKeys = null;

        for (String key : this.currentMessage.keySet()) {

            // Keys are collected first and removed afterwards, so the key set is not changed while
            // it is being walked.
            Contact contact = ((ContactList) contacts).getById(key);

            if (contact == null || contact.isDeletePending()) {

                if (staleKeys == null) {
                    staleKeys = new ArrayList<>();
                }

                staleKeys.add(key);
            }
        }

        if (staleKeys != null && !staleKeys.isEmpty()) {

            for (String staleKey : staleKeys)
            {
                this.currentMessage.remove(staleKey);
            }
            return true;
        }

        return false;
    }


    /**
     * Only channel contacts take part. The channel is told which user, text and subchannel are
     * speaking and which voice item plays, so it can show the active stream.
     */
    private void applyMessageAudio(IncomingMessage msg) {

        if (msg == null) {
            return;
        }

        Contact contact = msg.contact;
        if (contact instanceof ChannelWithSettings) {
            ((ChannelWithSettings) contact).updateActiveStream(msg.getContact2(), msg.text, msg.channel, msg
                    .getVoiceMessage());
        }
    }

    /**
     * Restarts a message from the beginning. It does nothing for null, for a message without
     * chunks, or while an outgoing message exists. If the message is already active it is paused,
     * reset and restarted in place; otherwise the current active message is stopped and this one
     * becomes active with indices at 0, and its audio start goes through attachListener.
     */
    private void replayMessage(IncomingMessage msg) {
        IncomingMessage active = null;
        synchronized (this) {

            // The active message is captured under the lock but used outside it. The later checks
            // guard against it changing meanwhile.
            active = this.activeMessage;

            if (msg == null || !msg.hasChunks() || this.outgoingMessage != null) {
                return;
            }
        }

        // The pause, listener call, reset and host play notice run without the lock because they
        // may take time or call back into this class.
        if (active == msg) {

            active.pausePlayback();

            notifyListeners();

            active.resetPlayback();

            this.host.onIncomingPlay(active);

            // The message is restarted only if it is still active, still lastPlayed and stopped.
            // In any other case, such as another message having taken over, its audio is released
            // instead.
            synchronized (this) {
                if (this.activeMessage == active && this.lastPlayed == msg && active
                        .isStopped()) {

                    this.activeMessage.startPlaying();
                } else {

                    active.releaseAudio();
                }
            }
        } else {

            // Replaying another message first stops the current one, using the same pair used by
            // the halt methods.
            synchronized (this) {

                if (active != null) {

                    if (!active.isFinished()) {
                        active.setMuted(true);
                        stopMessage(active, true);
                        this.activeMessage = null;
                        updateStatusFlags();
                    } else {
                        clearActiveMessage(false, false);
                    }
                }

                if (this.activeMessage == null) {

                    this.activeMessage = msg;

                    msg.setReadIndex(0);

                    msg.setSeekIndex(0);

                    msg.refreshAudioSink();

                    updateStatusFlags();

                    attachListener(msg);
                }
            }
        }

        Logger.log(TextBuilders.newBuilderWith("Replaying ").append(this.activeMessage).toString());

        notifyListeners();

        updateStatusFlags();
    }

    /**
     * Does nothing unless the contact is found in the host's list and loaded. done=true queues the
     * message's item on the contact; done=false reports the item to the host as ready unless the
     * host setting is enabled. Either way the contact's queued count is logged.
     */
    private void stopMessage(IncomingMessage msg, boolean done) {

        Contact contact = this.host.getContacts().getContact(msg.contact);

        if (contact != null && contact.isLoaded()) {

            if (done) {

                MessageItem vm = msg.getVoiceMessage();
                // For a message that is not voice, the item is enqueued with a third argument that
                // is true when the item is unmuted and its contact is not the one selected in the
                // work queue, or when the app is not in the foreground. A true result from enqueue
                // makes the host close the session for the message.
                if (!msg.isVoice() && contact
                        .enqueue(vm, null, (!vm.isMuted() && !contact
                                .isSameContact(this.host.getWorkQueue().getContact())) ||
                                !AppGlobals.getLazyHelper().isForeground())) {
                    this.host.onSessionClosed(msg);
                }
            } else {

                if (!this.host.isSettingEnabled()) {

                    this.host.onMessageReady(contact, msg.getVoiceMessage());
                }
            }

            Logger.log(contact + " pending count: " + contact.getQueuedCount());
        }
    }


    /**
     * Returns an encoder id the contact supports, or 0 for a null contact or no match. A bookmark
     * (offline) message takes the offline encoder without checking the contact.
     */
    private int pickEncoder(Contact contact, boolean bookmark) {

        if (contact == null) {

            return 0;
        }

        // The codec factory's ids: getFirstId() is the mask of supported encoders, getLastId() the
        // offline (bookmark) encoder and getCount() the default one.
        if (bookmark) {

            return Analytics.getAudioStreams().getLastId();
        }

        // The default encoder wins when the contact supports it.
        int best = Analytics.getAudioStreams().getCount();
        if ((contact.supportsEncoder(best))) {

            return best;
        }

        // Try every supported encoder bit in turn
        int flag = 1;
        // Example: with mask 0b0110 and a contact that supports only 4, flag 1 fails the mask,
        // flag 2 passes the mask but not the contact, and 4 is returned. After bit 31 the shift
        // yields 0, which ends the loop and returns 0.
        do {

            if ((Analytics.getAudioStreams().getFirstId() & flag) != 0 && contact.supportsEncoder(flag)) {

                return flag;
            }

            flag <<= 1;
        } while (flag != 0);

        return 0;
    }


    /**
     * Only an unmuted voice item counts as heard. It is marked played in history when history
     * exists, and reported to the host unless the host setting is enabled.
     */
    private void beginPlayback(IncomingMessage msg) {

        if (msg != null) {

            MessageItem message = msg.getVoiceMessage();
            if (message != null && !message.isMuted()) {

                HistoryManager h = this.host.getHistory();
                if (h != null) {

                    h.markPlayed(message);
                }

                if (!this.host.isSettingEnabled()) {

                    this.host.onMessageReady(msg.contact, message);
                }
            }
        }
    }


    /**
     * Every caller holds this lock. force=false on an unfinished message only marks it canceled
     * (32768) and queues it on its contact. force=true, or a finished message, stops playback,
     * drops it from the queue and stops the player. mute is applied in both cases.
     */
    private void clearActiveMessage(boolean force, boolean mute) {

        IncomingMessage msg = this.activeMessage;
        // The field is cleared before any message call so that code reached from those calls
        // already sees no active message.
        this.activeMessage = null;

        if (msg == null) {
            return;
        }

        msg.setMuted(mute);

        if (!force && !msg.isFinished()) {

            msg.addFlags(32768);

            // lastPlayed is not queued on its contact here, so a message kept for replay does not
            // end up there as well.
            if (msg != this.lastPlayed) {

                stopMessage(msg, true);
            }
        } else {

            msg.stopPlayback();

            // Removes the message from the queue by its packet id, which also refreshes the status
            // flags.
            findIncomingByPacketId(msg.flags, true);
            msg.stopPlayer(false);
        }
        updateStatusFlags();
    }

    /**
     * Acts only if the message is still the current outgoing one; null or a stale message is
     * ignored. A started but unfinished message moves to sendingMessages so it can finish sending;
     * anything else is stopped at once.
     */
    private void releaseOutgoing(OutgoingVoiceMessage outgoingMessage) {
        if (outgoingMessage == null) {
            return;
        }

        synchronized (this) {

            if (outgoingMessage != this.outgoingMessage) {
                return;
            }

            this.outgoingMessage = null;
        }

        if (!outgoingMessage.isFinished() && outgoingMessage.isStarted()) {

            synchronized (this) {

                this
                        .sendingMessages.add(outgoingMessage);
            }
        } else {

            outgoingMessage.stop();
        }
        updateStatusFlags();
    }

    /**
     * Ends the current outgoing message: m=true cancels it, m=false ends it normally. It returns
     * the released message, or null when there was none or another thread replaced it in the
     * meantime.
     */
    private OutgoingVoiceMessage endOutgoing(boolean m) {

        OutgoingVoiceMessage expectedMessage = null;
        synchronized (this) {

            expectedMessage = this.outgoingMessage;
        }

        OutgoingVoiceMessage handled = null;
        if (expectedMessage != null)

        {
            // Cancel and stop run outside the lock. The identity check that follows decides
            // whether this call is the one that releases the message.
            expectedMessage.cancelAndStop();

            Logger.log(
                    (m ? "Cancelling " : "Ending ") + expectedMessage.toString());

            synchronized (this) {

                if (expectedMessage == this.outgoingMessage) {
                    handled = expectedMessage;
                }
            }

            // Only a normal end of a transmitting message reports the end to the host. A cancel,
            // or a message that never transmitted, restarts vox instead.
            boolean playing = ((!m && expectedMessage.getIsTransmitting()));

            releaseOutgoing(handled);

            notifyListeners();

            // Vox is stopped before either branch, so startVox below always follows a stop.
            this.host.stopVox();
            if (playing) {

                this.host.onMessageOutEnd(expectedMessage);
            } else {

                this.host.startVox();
            }

            updateSendingState();
        }
        // Whatever was ended, the next queued incoming message gets a chance to play.
        return handled;
    }

    /**
     * Linear search on the flags field, which holds the packet id. Every caller holds this lock.
     * With remove=true the first match is taken off the queue and the status flags are refreshed.
     */
    private IncomingMessage findIncomingByPacketId(int packetId, boolean remove) {

        for (int i = 0; i < this.incomingMessages.size(); i++) {

            IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);

            if (msg.flags == packetId) {

                if (remove) {

                    this.incomingMessages.remove(i);
                    updateStatusFlags();
                }

                return msg;
            }
        }

        return null;
    }

    /**
     * Records msg as lastPlayed and as the current message of its contact, which is the given
     * contact or, when that is null, the message's own. With both null, only lastPlayed becomes
     * null.
     */
    private void setActiveRecipient(IncomingMessage msg, Contact contact) {

        if (contact == null) {

            if (msg != null) {
                contact = msg.contact;
            } else {
                contact = null;
            }
        }

        synchronized (this) {

            this.lastPlayed = msg;

            if (contact != null) {

                this.currentMessage.put(contact.getId(), msg);
            }
        }
    }


    /**
     * Scans the queue from its head. Finished messages that carry a skip reason are dropped, and
     * the first eligible message is returned: with play=true it also becomes active. When nothing
     * is active or outgoing, eligible means ready, idle, in a connected channel, not an untrusted
     * urgent message, and matching the contact or item filter. Otherwise the scan only prunes and
     * returns null.
     */
    private IncomingMessage pickNextIncoming(boolean play, Contact contact, HistoryItem item) {

        boolean first;

        IncomingMessage msg;

        synchronized (this) {

            // Computed once under the first lock. If it is false, no message can be picked in this
            // call and the scan only prunes.
            first = ((this.activeMessage == null && this.outgoingMessage == null));

            int i = 0;
            while (true) {

                if (i >= this.incomingMessages.size()) {
                    msg = null;
                    break;
                }

                msg = (IncomingMessage) this.incomingMessages.get(i);

                Contact recipient = msg.contact;
                String sender = msg.getContactName();

                // Only the first matching reason is logged. A finished message with none of these
                // reasons stays queued and is still considered below.
                if (msg.isFinished()) {

                    String error;

                    // An item that reports an emergency is treated as already listened to in
                    // history.
                    if (msg.getVoiceMessage().hasEmergency()) {

                        error = "listened in history";
                    }
                    else if (!msg.hasChunks()) {

                        error = "empty";
                    }
                    else if (msg.hasFlag(8)) {

                        error = "untrusted over";
                    }
                    else if (msg.hasFlag(1)) {

                        error = "non-solo over";
                    }
                    else if (msg.hasFlag(32)) {

                        error = "muted over";
                    }
                    else if (msg.hasFlag(16)) {

                        error = "bk playback over";
                    }
                    else if (msg.hasFlag(32768)) {

                        error = "canceled";
                    } else {

                        error = null;
                    }

                    if (error != null) {

                        // After removal the same index holds the next message, so the loop
                        // continues without incrementing i.
                        this.incomingMessages.remove(i);
                        updateStatusFlags();

                        Logger.log("Not playing a message from " + ((sender == null) ? "" : (sender + " in ")) + recipient + " (" + error + ")");

                        continue;
                    }
                }

                candidate: {
                    // A message that is not ready and idle, or any message when something is
                    // active or outgoing, falls through to i++ and is skipped.
                    if (first && msg.isReadyToPlay() && msg.isIdle()) {

                        ChannelWithSettings channel;
                        if (recipient instanceof ChannelWithSettings) {

                            channel = (ChannelWithSettings) this.host.getContacts().getContact(recipient);

                            if (channel != null) {

                                // A message from a disconnected channel is removed rather than
                                // skipped, so it will not be considered again.
                                if (!channel.isConnected()) {

                                    this.incomingMessages.remove(i);
                                    updateStatusFlags();

                                    Logger.log("Not playing a message from " + ((sender == null) ? "" : (sender + " in ")) + channel + " (disconnected)");

                                    continue;
                                }
                                // In a mode two or three channel with user flags and state flag
                                // one, an urgent message whose sender does not match the work
                                // queue selection is passed over but left queued.
                                if (channel.isModeTwoOrThree() && channel
                                        .hasAnyUserFlag() && channel
                                        .hasStateFlagOne() && msg
                                        .isUrgent() && !
                                        matchesMessageSender(recipient, msg.text, msg.channel,
                                                msg.getContact2(), this.host.getWorkQueue())) {
                                    break candidate;
                                }
                            }
                        } else {
                            channel = null;
                        }

                        // Precedence gives (no contact and no item) or (same contact) or (item is
                        // this message's voice item). Example: with contact null and item null,
                        // the first eligible message matches.
                        if (contact == null && item == null || contact != null && contact
                                .isSameContact(recipient)
                                || (item != null && item == (Object) msg.getVoiceMessage())) {

                            // A channel message about to play is muted when its sender is online
                            // and host audio is disabled.
                            if (play && channel != null) {

                                msg.setMuted((sender != null && !this.host
                                        .isAudioEnabled() && this.host
                                        .isContactOnline(sender)));
                            }

                            break;
                        }
                    }
                }
                i++;
            }
        }


        // The check is repeated under a new lock because another thread may have started a message
        // since the scan released it.
        if (play && msg != null) {

            synchronized (this) {

                if (this.activeMessage != null || this.outgoingMessage != null) {

                    msg = null;
                } else {

                    // done=false here reports the message as ready to the host before it becomes
                    // active, unless the host setting is enabled.
                    stopMessage(msg, false);

                    this.activeMessage = msg;

                    setActiveRecipient(msg, contact);

                    applyMessageAudio(msg);

                    updateStatusFlags();

                    beginPlayback(msg);

                    attachListener(msg);
                }
            }
        }

        // The roster learns of activity only when a filtered pick actually started playing.
        if (play && msg != null && contact != null) {

            MessageEnvironment roster = AppGlobals.getRoster();

            if (roster != null) {
                roster.notifyContact(contact, ContentKind.MessageManager);
            }
        }

        // A filtered search that found nothing retries once with no filter. Example: with contact
        // A selected and only B's message queued, the first pass returns null and the second
        // returns B's message.
        if (msg == null && first && (contact != null || item != null)) {

            return pickNextIncoming(play, null, null);
        }

        return msg;
    }

    /**
     * Same search as findIncomingByPacketId without removal; addIncomingMessage calls it under the
     * lock.
     */
    private IncomingMessage findIncomingById(int packetId) {

        for (int i = 0; i < this.incomingMessages.size(); i++) {

            IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);

            if (msg.flags == packetId) {

                return msg;
            }
        }

        return null;
    }


    /**
     * Not unique. Java's remainder keeps the dividend's sign, so results lie between -32767 and
     * 32767; a mode of 40000 gives 7232. createOrReuseStream retries until the id is free.
     */
    private int newPacketId() {

        return Analytics.getConnection().getMode() % 32768;
    }


    /**
     * Builds a log label from the subchannel name and " in " (channel contacts only), the contact,
     * "/" followed by the channel text or "-", and "/" followed by the account name. The last two
     * parts appear only when the channel text or the account name is non-empty.
     */
    private static String describeSender(Contact contact, String channel, ChannelUser account, ChannelUser subchannel) {

        String a = null;
        String b = null;
        if (account != null) {
            a = account.getName();
        }
        if (subchannel != null) {

            b = subchannel.getName();
        }

        boolean contactIsChannel = (contact instanceof ChannelWithSettings);

        // Example: channel Team, subchannel user Ann, empty text and account Bob give "Ann in
        // Team/-/Bob".
        String result = TextBuilders.newBuilderWith(contactIsChannel && !ImageUtils.isEmpty(b) ? TextBuilders.concatTriple("", b, " in ") : "").append(contact.toString()).toString();

        if (!ImageUtils.isEmpty(channel) || !ImageUtils.isEmpty(a))

        {
            result = TextBuilders.concatTwo(result, "/").append(ImageUtils.isEmpty(channel) ? "-" : channel).toString();


            if (!ImageUtils.isEmpty(a)) {

                result = TextBuilders.concatTriple(result, "/", a);
            }
        }
        return result;
    }


    /**
     * Returns 0 when a new message is queued or the same id is already queued for the same
     * contact, and 3 when the id is queued for a different contact. onPacket treats anything but 0
     * as a failure to resume.
     */
    private int addIncomingMessage(ContactMessage outgoing, TunnelPacket stream) {

        boolean newMessage = true;

        synchronized (this) {

            // Quick check before building, to avoid constructing a message for an id that is
            // already queued.
            IncomingMessage msg = findIncomingById((int) outgoing.getMessageId());
            if (msg != null) {

                if (((Contact) outgoing.getContact()).isSameContact(msg.contact))
                {
                    newMessage = false;
                }

                if (!newMessage) {

                    updateLastPlayed(msg);
                }

                // A duplicate from the same contact still updates lastPlayed before returning 0.
                return newMessage ? 3 : 0;
            }
        }

        // Building and configuring run without the lock, so the id check is repeated under the
        // lock below before the message is queued.
        IncomingMessage incoming = new IncomingMessage(this.host, (int) outgoing.getMessageId(), outgoing);

        incoming.configure(outgoing, stream);

        // configure creates the voice message that setSubject labels.
        incoming.setSubject(outgoing.getSubject());

        Contact targetContact = (Contact) outgoing.getContact();

        synchronized (this) {

            IncomingMessage msg = findIncomingById((int) outgoing.getMessageId());
            if (msg != null) {

                if (targetContact.isSameContact(msg.contact))
                {
                    newMessage = false;
                }

                if (!newMessage) {

                    updateLastPlayed(msg);
                }

                return newMessage ? 3 : 0;
            }

            Logger.log("Incoming " + incoming);


            // The target contact is marked loading as soon as a message is queued for it.
            targetContact.setLoading();

            // The message's sequence and subject text come from the source message's fields.
            incoming.setSequence(outgoing.getFlags());

            incoming.setSubjectText(outgoing.getSubjectText());

            this.incomingMessages.add(incoming);

            updateStatusFlags();

            updateLastPlayed(incoming);

            // The cache timer starts as soon as an unfinished message is in the queue.
            startCacheTimer();

            return 0;
        }
    }

    /**
     * The task, holding this manager and the message, runs on the message's audio thread;
     * onAudioDeviceAcquired describes what happens next.
     */
    private void attachListener(IncomingMessage message) {

        message.runOnAudioThread(new AudioDeviceAcquiredTask(this, message));
    }

    /**
     * Swaps the message's contact for the object with the same name in the fresh list, searching
     * channels or users by the old contact's kind. A null message, a null contact or a missing
     * name leaves the message as it is.
     */
    private void refreshMessage(OutgoingMessage message, ContactList contacts) {

        if (message == null) {
            return;
        }

        Contact target = message.contact;
        if (target == null) {
            return;
        }

        boolean channel = target.isChannel();
        String name = target.getName();

        target = channel ? contacts.findChannel(name) : contacts.findUser(name);
        if (target == null)
        {
            return;
        }

        message.contact = target;
    }

    /**
     * A null contact cancels every pending tunnel, not just one.
     */
    public void cancelRecipient(Contact contact) {

        if (contact != null) {

            this.cache.cancelTunnel(contact);
        } else {

            this.cache.cancelPendingTunnels(null);
        }
    }

    /**
     * current is read before releaseOutgoing clears the field, so the host learns whether the
     * failed message was the active outgoing one. The next incoming message is offered even when
     * message is null.
     */
    public void failOutgoing(OutgoingVoiceMessage message, int reason) {

        boolean current;
        synchronized (this) {

            current = this.outgoingMessage == message;
        }

        releaseOutgoing(message);

        if (message != null) {

            message.stop();

            updateStatusFlags();

            notifyListeners();

            this.host.onMessageError(message, current, reason);

            message.finishSending();
        }

        updateSendingState();
    }

    /**
     * A timer is needed while the active or any queued message is unfinished. An existing timer is
     * kept, so repeated calls do not schedule again. With nothing unfinished the timer is stopped
     * and dropped.
     */
    protected synchronized void startCacheTimer() {

        boolean hasVisibleMessages = ((this.activeMessage != null && !this.activeMessage.isFinished()));

        if (!hasVisibleMessages) {

            for (int i = 0; i < this
                    .incomingMessages.size(); i++) {

                if (!((IncomingMessage) this
                        .incomingMessages.get(i)).isFinished()) {

                    hasVisibleMessages = true;

                    break;
                }
            }
        }
        if (!hasVisibleMessages) {

            if (this.cacheTimer != null) {

                this.cacheTimer.stop();
                this.cacheTimer = null;
            }
        } else {

            if (this.cacheTimer == null)
            {
                this.cacheTimer = new BackgroundTimer();
                // The delay of 500 and the label are passed unchanged to BackgroundTimer.
                this.cacheTimer.schedule(500L, this.cacheRunnable, "message in cached");
            }
        }
    }

    /**
     * Removes the contact's incoming tunnel through cancelByContact, then its pending outgoing
     * tunnel. If the current outgoing message was sent over that tunnel it is released, and
     * listeners and the queue are updated.
     */
    public void cancelPending(Contact contact) {

        cancelByContact(contact);

        OutgoingTunnel tunnel = this.cache.removePendingTunnel(contact);
        if (tunnel != null) {

            Logger.log("Cancelling " + tunnel);

            OutgoingVoiceMessage cancel = null;

            synchronized (this) {

                OutgoingVoiceMessage msg = this.outgoingMessage;
                // sendMessage gives a tunnelled message the tunnel's sortIndex as its packet id,
                // which is what this comparison relies on.
                if (msg != null && msg.flags == tunnel.sortIndex) {

                    cancel = msg;
                }
            }

            releaseOutgoing(cancel);

            if (cancel != null)
            {
                notifyListeners();

                updateSendingState();
            }
        }
    }

    /**
     * Applies mute state for one contact, or for all when contact is null. Mute counts only when
     * host audio is disabled and the contact is muted. A muted active message is stopped; queued
     * messages gain or lose bit 32, which pickNextIncoming later reports as "muted over".
     */
    public void haltForContact(Contact contact) {

        boolean stopped = false;


        synchronized (this) {

            if (this.activeMessage != null) {

                Contact target = this.activeMessage.contact;

                if (target != null && (contact == null || contact
                        .isSameContact(target))) {

                    // An unmuted active message keeps playing and only its queued peers are
                    // updated.
                    boolean muted = (!this.host.isAudioEnabled() && target.isMuted());

                    if (muted) {

                        if (!this.activeMessage.isFinished()) {

                            this.activeMessage.setMuted(true);

                            stopMessage(this.activeMessage, true);

                            this.activeMessage = null;

                            updateStatusFlags();
                        } else {

                            clearActiveMessage(false, false);
                        }

                        stopped = true;
                    }
                }
            }

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                IncomingMessage m = (IncomingMessage) this.incomingMessages.get(i);

                Contact target = m.contact;

                if (target != null && (contact == null || contact
                        .isSameContact(target))) {

                    boolean muted = (!this.host.isAudioEnabled() && target.isMuted());
                    if (muted) {

                        m.addFlags(32);
                    } else {

                        m.removeFlags(32);
                    }
                }
            }
        }

        if (stopped)

        {
            notifyListeners();
        }

        // Runs even when nothing stopped, so a message unmuted by this call can start.
        updateSendingState();
    }


    /**
     * Removes the contact's incoming tunnel. A positive sequence is the id under which onPacket
     * queued the tunnel's message, which is then stopped without pausing; a fresh LongValue takes
     * the unused timeout. Returns whether a tunnel existed.
     */
    public boolean cancelByContact(Contact contact) {

        if (contact != null) {

            TunnelPacket outgoingMessage = this.cache.removeTunnel(contact);
            if (outgoingMessage != null) {

                Logger.log("Cancelling " + outgoingMessage);


                int flags = outgoingMessage.getSequence();
                if (flags > 0) {

                    stopIncoming(contact, flags, false, 0, null, new LongValue());
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Looks only when the active message does not already match the contact, channel and user. The
     * first matching queued message that is ready is cleared of bit 8, unmuted and reset. The
     * active message is then cleared, and updateSendingState lets the queue pick again from its
     * head.
     */
    public void cancelForUser(Contact contact, String channel, contact.ChannelUser user) {

        if (contact != null) {

            ImageUtils.isEmpty(channel);

            boolean stopped = false;

            synchronized (this) {

                IncomingMessage msg = null;

                // The active message is left alone; only queued ones are looked up
                if (this.activeMessage == null || !matchesFilter(this.activeMessage
                        .contact, this.activeMessage
                        .text, this.activeMessage
                        .channel, this.activeMessage

                        .getContact2(), contact, channel, user))
                {

                    // The loop stops at the first match because msg becomes non-null.
                    for (int i = 0; i < this.incomingMessages.size() && msg == null; i++) {

                        IncomingMessage m = (IncomingMessage) this.incomingMessages.get(i);

                        if (matchesFilter(m.contact, m.text, m.channel, m
                                .getContact2(), contact, channel, user))
                        {

                            msg = m;
                        }
                    }
                }

                if (msg != null && msg.isReadyToPlay()) {

                    // Clearing with force=false marks an unfinished active message canceled
                    // instead of stopping its player.
                    clearActiveMessage(false, false);

                    msg.removeFlags(8);

                    msg.setMuted(false);

                    msg.resetPlayback();

                    stopped = true;
                }
            }

            if (stopped) {
                updateSendingState();
            }
        }
    }

    /**
     * Returns null for a contact that cannot be sent to. An existing tunnel for the contact is
     * reused and only re-initialised with the new encoder, key, bitrate and codec.
     */
    public TunnelPacket createOrReuseStream(Contact contact, int encoderId, byte[] key, int bitrate, Codec encrypted, String sequence) {

        if (!contact.isSendable()) {

            return null;
        }

        TunnelPacket outgoingMessage = this.cache.getTunnel(contact);
        if (outgoingMessage == null) {

            while (true) {

                // New ids are drawn until one is used neither by another tunnel nor by a queued
                // incoming message, since both share the packet id space.
                int id = newPacketId();

                if (this.cache.getTunnelById(id) == null) {

                    synchronized (this) {

                        if (findIncomingByPacketId(id, false) != null) {
                            continue;
                        }
                    }

                    // The tunnel is registered before init, and its sort key is the given sequence
                    // string.
                    outgoingMessage = new TunnelPacket(id, contact);

                    this.cache.addTunnel(outgoingMessage);

                    outgoingMessage.setSortKey(sequence);

                    outgoingMessage
                            .init(encoderId, key, bitrate, encrypted);
                    Logger.log("Creating " + outgoingMessage);
                    return outgoingMessage;
                }
            }
        }

        outgoingMessage
                .init(encoderId, key, bitrate, encrypted);
        return outgoingMessage;
    }


    /**
     * Applies a new selection. An active message from another contact is stopped. One from the
     * same contact whose sender no longer matches the selection's subchannel and user is cleared.
     * Queued messages from other contacts gain bit 1, and a null contact clears bit 1 everywhere.
     */
    public void haltForChannel(Contact contact) {

        ChannelRef selection = this.host.getWorkQueue();
        Contact currentChannel = selection.getContact();

        boolean stopped = false;

        synchronized (this) {

            if (this.activeMessage != null && contact != null) {

                // The sender check below runs only when the contact stayed the same and a channel
                // is selected.
                boolean changed = !contact.isSameContact(this.activeMessage.contact);
                if (changed) {

                    if (!this.activeMessage.isFinished()) {

                        this.activeMessage.setMuted(true);

                        stopMessage(this.activeMessage, true);

                        this.activeMessage = null;

                        updateStatusFlags();
                    } else {

                        Logger.log("Halt message from [" + this.activeMessage
                                .contact + "] (solo with " + contact + ")");

                        clearActiveMessage(false, false);
                    }

                    stopped = true;
                }

                // Example: in the selected channel, a message from a sender the selection is not
                // talking to is cleared and logged with both labels.
                if (!stopped && currentChannel != null) {

                    if (!matchesMessageSender(this.activeMessage.contact, this.activeMessage
                            .text, this.activeMessage
                            .channel, this.activeMessage

                            .getContact2(), selection)) {

                        Logger.log("Halt message from [" +
                                describeSender(this.activeMessage
                                        .contact, this.activeMessage

                                        .text, this.activeMessage

                                        .channel, this.activeMessage

                                        .getContact2()) + "] " + "(talking to " +


                                describeSender(currentChannel, selection

                                        .getSubchannel(), selection

                                        .getChannelUser(), null) + ")");


                        clearActiveMessage(false, false);

                        stopped = true;
                    }
                }
            }


            for (int i = 0; i < this.incomingMessages.size(); i++) {

                IncomingMessage m = (IncomingMessage) this.incomingMessages.get(i);


                if (contact != null && !contact.isSameContact(m.contact)) {

                    m.addFlags(1);
                } else {

                    m.removeFlags(1);
                }

                // While the work queue is not visible, bit 4 (set for a selection mismatch) is
                // removed from every queued message.
                if (!this.host.getWorkQueue().isVisible()) {

                    m.removeFlags(4);
                }
            }
        }

        if (stopped)

        {
            notifyListeners();
        }

        updateSendingState();
    }

    /**
     * Records activity only when the contact's tunnel carries this sortIndex, and returns whether
     * it did. elapsedRealtime counts from boot and does not jump with wall clock changes.
     */
    public boolean touchStream(Contact contact, int flags) {

        TunnelPacket msg = this.cache.getTunnel(contact);
        if (msg != null && msg.sortIndex == flags) {

            msg.updatedAt = SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    /**
     * Ends the incoming message built from the contact's tunnel, as a pause with the given reason,
     * then arms the tunnel for a new message. Returns false when the contact has no tunnel.
     */
    public boolean pauseStream(Contact contact, String subject, int body, BooleanHolder cancelFlag, LongValue timeout) {

        TunnelPacket msg = this.cache.getTunnel(contact);

        if (msg != null) {

            Logger.log("Pausing " + msg);

            int flags = msg.getSequence();
            if (flags > 0) {

                stopIncoming(contact, flags, true, body, cancelFlag, timeout);
            }

            // A sequence of -1 sends onPacket's next fresh packet down the resume path, which
            // queues a new message with a new id.
            msg.setSequence(-1);
            msg.setSortKey(subject);
            return true;
        }

        return false;
    }

    /**
     * Only mode two or three channels with user flags take part. Urgent messages with a sender
     * name from this channel are stopped if active while state flag one is set; queued ones gain
     * or lose bit 8 to match that flag.
     */
    public void haltForMuted(ChannelWithSettings account) {

        if (!account.isModeTwoOrThree()) {
            return;
        }

        if (!account.hasAnyUserFlag()) {
            return;
        }

        boolean stopped = false;

        synchronized (this) {

            if (account.hasStateFlagOne() && this.activeMessage != null && account
                    .isSameContact(this.activeMessage
                    .contact) && this.activeMessage

                    .getContactName() != null && this.activeMessage
                    .isUrgent()) {

                if (!this.activeMessage.isFinished()) {

                    this.activeMessage.setMuted(true);

                    stopMessage(this.activeMessage, true);

                    this.activeMessage = null;

                    updateStatusFlags();
                } else {

                    clearActiveMessage(false, false);
                }

                stopped = true;
            }

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                IncomingMessage m = (IncomingMessage) this.incomingMessages.get(i);

                if (account.isSameContact(m.contact) && m
                        .getContactName() != null && m
                        .isUrgent()) {

                    if (account.hasStateFlagOne()) {

                        m.addFlags(8);
                    } else {

                        m.removeFlags(8);
                    }
                }
            }
        }

        if (stopped) {

            notifyListeners();
        }

        updateSendingState();
    }


    /**
     * Releases the outgoing message only if its audio source has the same name as the given one. A
     * started, unfinished message moves to sendingMessages rather than stopping.
     */
    public void cancelEncoderFor(SortableName sortable) {

        OutgoingVoiceMessage cancel = null;

        synchronized (this) {

            OutgoingVoiceMessage msg = this.outgoingMessage;

            if (msg == null || !sortable.hasSameName(msg.getAudioSource()))
            {
                return;
            }

            cancel = this.outgoingMessage;
        }

        releaseOutgoing(cancel);
    }

    /**
     * Re-reads the contact of the outgoing message and of each sending message addressed to this
     * user.
     */
    public void refreshOutgoing(User user) {

        if (user == null) {
            return;
        }

        synchronized (this) {

            OutgoingMessage msg = this.outgoingMessage;

            if (msg != null && user
                    .isSameContact(msg.contact))
            {
                this.outgoingMessage.refreshContact();
            }

            for (int i = 0; i < this.sendingMessages.size(); i++) {

                OutgoingVoiceMessage sending = (OutgoingVoiceMessage) this.sendingMessages.get(i);

                if (user.isSameContact(sending.contact))
                {
                    sending.refreshContact();
                }
            }
        }
    }

    /**
     * Sends a stored message and returns false when it cannot start. The message goes straight to
     * sendingMessages, never into outgoingMessage, so a live recording is not blocked. Progress is
     * reported to the host as status text for the message id.
     */
    public boolean startOutgoing(Contact contact, QueuedMessage message, byte[] unsentBytes, int unsentDataLength, List<byte[]> unflushedBuffers, Function1<OutgoingVoiceMessage, Unit> completion) {

        // With no buffered data the message is marked "invalid data" and nothing else happens.
        if (unflushedBuffers.isEmpty()) {
            this.host.setStatusText(message.getId(), "invalid data", true, true);
            return false;
        }

        OutgoingVoiceMessage outgoingMessage = new OutgoingVoiceMessage(this.host, message, completion);

        boolean featureEnabled = this.host.isFeatureEnabled2();

        int packetId = newPacketId();
        outgoingMessage.flags = packetId;

        Codec codec = null;

        byte[] buffer = unsentBytes;

        // Encryption applies when the current user is admin or the contact can tunnel. The host's
        // codec is used only with the feature enabled and a type 0 contact; otherwise the
        // connection opens a fresh codec.
        if (this.host.isCurrentUserAdmin() || contact
                .isTunnelCapable())
        {
            if (featureEnabled && contact.getType() == 0) {

                codec = this.host.getCodec();
            }

            if (codec == null) {

                codec = Analytics.getConnection().openCodec(Analytics.getConnection().takeBuffer());
            }

            outgoingMessage.setEncryptionKey(codec);

            Encoder encoder = outgoingMessage.getEncryptionKey();

            if (encoder != null && unsentBytes != null)

            {
                buffer = encoder.transform(unsentBytes);
            }
        }

        this.host.setStatusText(message.getId(), "connecting", true, false);

        AccountDisplayName accountName =
                new AccountDisplayName(this.host
                        .getAccount(), this.host
                        .getContacts());

        // The message id is passed only for type 0 contacts that are not groups; others get null.
        ConnectRequest task = new ConnectRequest(this.host, contact, packetId, message
                .getName(), buffer, unsentDataLength, codec, this.host

                .getActiveUserName(), message.getPrefix(), message
                .getUrl(), featureEnabled, true, message

                .getTimestamp(), (contact
                .getType() == 0 && !contact.isGroup()) ?
                               message.getId() : null, outgoingMessage


                .getAgcEnabled(), message
                .getCaption(), accountName);

        // A request that failed at construction is reported as "no locations", and the message is
        // not queued.
        if (task.isFailed()) {

            this.host.setStatusText(message.getId(), "no locations", true, true);
            return false;
        }

        outgoingMessage.restoreBuffers(contact, unsentDataLength, unflushedBuffers, task);

        TaskExecutor executor = TimerManager.getInstance().getState();
        // The request runs on TimerManager's executor, and the message is told when the task
        // finishes.
        task.execute(executor, () -> {
            outgoingMessage.onTaskFinished(task);
        });


        synchronized (this) {

            this.sendingMessages.add(outgoingMessage);
        }

        updateStatusFlags();
        return true;
    }

    /**
     * Opens an audio source for a live message, or returns null when no shared encoder exists. A
     * matching pending tunnel's device wins, then a channel's own audio sink, then a stream whose
     * buffer size is capped by the contact's encoder limit unless it is a group.
     */
    public AudioSource createEncoderFor(Contact contact, boolean bookmark) {

        int e = pickEncoder(contact, bookmark);
        if (e <= 0) {

            Logger.error("None of recipients supports any of encoders that we have");

            return null;
        }

        boolean dm = this.host.isFeatureEnabled2();

        HistoryManager history = this.host.getHistory();

        OutgoingTunnel outgoingTunnel = null;

        // Tunnels are considered only when the feature and bookmark are both off, history exists
        // but is not loaded, relay and tunnels are allowed, and the contact is type 0.
        if (!dm && !bookmark && history != null && !history.isLoaded() && this.host
                .isRelayEnabled() && this.host
                .isTunnelAllowed() && contact
                .getType() == 0)
        {
            OutgoingTunnel pending = this.cache.getPendingTunnel(contact);

            // Precedence gives pending == null || (same encoder && available && direct). A null
            // pending leaves outgoingTunnel null anyway, so only a pending tunnel for encoder e,
            // still available, to a direct contact is used.
            if (pending == null || e == pending
                    .position && pending
                    .isAvailable() && contact
                    .isDirect()) {

                outgoingTunnel = pending;
            }
        }


        if (outgoingTunnel != null) {

            return Analytics.getAudioStreams().openStream(e, outgoingTunnel
                    .getAudioDevice());
        }

        if (contact instanceof ChannelWithSettings) {

            AudioParams audioParams = ((ChannelWithSettings) contact).getAudioSink();

            if (audioParams != null) {

                return Analytics.getAudioStreams().openStream(e, audioParams);
            }
        }

        AudioStreamManager streamManager = Analytics.getAudioStreams();

        int bufferSize = this.host.getBufferSize();
        int limit = bufferSize;


        // Example: a host buffer size of 400 and a contact limit of 250 give 250; a group keeps
        // 400.
        if (!contact.isGroup()) {

            limit = Math.min(limit, contact.getEncoderLimit());
        }

        return streamManager.getStream(e, limit);
    }

    /**
     * Decrements only from a positive count and reports offline on reaching zero. A call at zero
     * only logs an error.
     */
    protected synchronized void decrementLiveCount() {

        if (this.checkPending > 0) {

            this.checkPending--;

            if (this.checkPending == 0)
            {
                this.host.setOnlineState(false);
            }

        } else {

            Logger.error("  ***   Logic error: broken live message counter");
        }
    }

    /**
     * Adds disable bits. startSwitching runs only on the change from zero to nonzero: with 0x2
     * already set, adding 0x4 changes nothing else.
     */
    public void addWakeLock(int lock) {

        boolean m = false;

        synchronized (this) {

            int old = this.disabledFlags;
            this.disabledFlags |= lock;
            // The transition is decided under the lock, but startSwitching runs after the lock is
            // released.
            m = (old == 0 && this.disabledFlags != 0);
        }

        if (m)
        {
            startSwitching();
        }
    }

    /**
     * Starts recording a live message to target and returns true only when it became the current
     * outgoing message. Any current outgoing message is ended first. Sending is refused while
     * another outgoing message exists or disable bits are set. The message then goes through a
     * pending tunnel, a new ConnectRequest, or offline delivery.
     */
    public boolean sendMessage(ButtonSourceType source, com.seldezo.client.core.Contact message, Contact target, String con_id, ChannelUser subchannel, SortableName deviceId, AudioSource encoder, String channelToEndOnStart) {

        // cancelOutgoing ends the previous message normally (m=false), so a transmitting one is
        // reported to the host as ended.
        cancelOutgoing();

        MessageEnvironment roster = AppGlobals.getRoster();
        if (roster == null) {

            return false;
        }

        if (con_id == null) {

            con_id = "";
        }

        boolean result;
        boolean changed;

        synchronized (this) {


            // finishSend(false, false) returns false without touching status or listeners.
            if (this.outgoingMessage != null) {

                logError("Sending another message");

                return finishSend(false, false);
            }

            if (this.disabledFlags != 0) {

                logError("Sending is disabled: " +

                        DisableReasons.describe(this.disabledFlags));

                return finishSend(false, false);
            }

            // An unavailable target makes the message offline: a bookmark encoder is used and no
            // connection is attempted.
            boolean offline = !target.isAvailable();

            OutgoingVoiceMessage o = new OutgoingVoiceMessage(this.host, source, message, deviceId, channelToEndOnStart, new ContactEventForwarder(roster, target));

            this.host.isFeatureEnabled2();

            // For an online channel target, a fresh incoming message from the same sender is
            // switched in to play while the outgoing one starts.
            if (!offline && target.isChannel() && !this.host

                    .isReconnecting2()) {

                String deviceName = null;

                if (subchannel != null) {

                    deviceName = subchannel.getName();
                }

                IncomingMessage endCandidate = null;

                // Look for a fresh incoming message from the same sender, newest first
                for (int i = this.incomingMessages.size() - 1; i >= 0; i--) {

                    IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);

                    // A candidate must be unfinished, match the sender strictly, and be no older
                    // than 5000 by Clock.getBaseTime(): an age of 4000 qualifies, 6000 does not.
                    if (!msg.isFinished() &&

                            matchesSender(msg.contact, msg
                            .text, msg.getChannelName(), msg.getContactName(), msg.getContactType(), target, con_id, deviceName, true)
                            && Clock.getBaseTime() - msg.timestamp <= 5000L) {

                        endCandidate = msg;
                        break;
                    }
                }

                if (endCandidate != null) {

                    // The candidate starts playing at once, and IncomingSwitchTask is registered
                    // to run when the outgoing message is done. The error below is logged whether
                    // or not a switch happened.
                    if (endCandidate != this.activeMessage && endCandidate.isReadyToPlay()) {

                        clearActiveMessage(false, false);

                        this.activeMessage = endCandidate;

                        setActiveRecipient(endCandidate, target);

                        applyMessageAudio(endCandidate);

                        updateStatusFlags();

                        beginPlayback(endCandidate);

                        o.addDoneCallback(new IncomingSwitchTask(this, endCandidate));

                        endCandidate.startPlaying();
                    }

                    logError("Can't end a message when there's a new incoming one");
                }
            }



            // A given encoder supplies its own id; otherwise the id comes from pickEncoder with
            // offline as the bookmark flag.
            int encoderId = (encoder != null) ? encoder.getId() : pickEncoder(target, offline);

            AudioSource audio;
            if (encoder == null)
            {
                audio = createEncoderFor(target, offline);
            } else {
                audio = encoder;
            }

            boolean dm = this.host.isFeatureEnabled2();

            HistoryManager history = this.host.getHistory();

            OutgoingTunnel outgoingTunnel = null;

            if (!dm && !offline && history != null && !history.isLoaded() && this.host

                    .isRelayEnabled() && this.host

                    .isTunnelAllowed() && target


                    .getType() == 0) {

                outgoingTunnel = this.cache.getPendingTunnel(target);

                // The opposite of the test in createEncoderFor: a pending tunnel is dropped unless
                // it was built for this encoder, is available and the target is direct.
                if (outgoingTunnel != null && (
                               encoderId != outgoingTunnel
                        .position || !outgoingTunnel
                        .isAvailable() || !target
                        .isDirect()))
                {

                    outgoingTunnel = null;
                }
            }

            boolean started;

            if (audio != null) {

                String deviceName = this.host.getActiveUserName();


                // A tunnelled message takes the tunnel's sortIndex as its packet id and the
                // tunnel's settings as its key, and counts as started with no connection request.
                if (outgoingTunnel != null) {

                    outgoingTunnel.getTunnel();

                    o.flags = outgoingTunnel.sortIndex;

                    o.setEncryptionKey(outgoingTunnel.settings);
                    o.startTunnel(target, audio, outgoingTunnel, deviceName);
                    started = true;
                    changed = false;
                } else {

                    int packetId = newPacketId();
                    o.flags = packetId;

                    if (!offline) {

                        byte[] buffer = audio.getData();

                        Codec codec = null;

                        // Encryption follows the same rule as startOutgoing.
                        if (this.host.isCurrentUserAdmin() || target
                                .isTunnelCapable()) {

                            if (dm && target
                                    .getType() == 0) {

                                codec = this.host.getCodec();
                            }

                            if (codec == null) {

                                codec = Analytics.getConnection().openCodec(Analytics.getConnection().takeBuffer());
                            }

                            o.setEncryptionKey(codec);

                            Encoder encoder2 = o.getEncryptionKey();

                            if (encoder2 != null && buffer != null) {

                                buffer = encoder2.transform(buffer);
                            }
                        }

                        AccountDisplayName accountName =
                                new AccountDisplayName(this.host
                                        .getAccount(), this.host
                                        .getContacts());

                        ConnectRequest connectRequest = new ConnectRequest(this.host, target, packetId, audio
                                .getName(), buffer, audio.getBitsPerSample(), codec, deviceName, con_id, (subchannel != null) ? subchannel

                                .getName() : null, dm, false, 0L, (target
                                .getType() == 0 && !target.isGroup()) ?
                                               o.getOutbox().getId() : null, o

                                .getAgcEnabled(), o
                                .getOutbox().getCaption(), accountName);

                        // On success the message starts low latency and connects. A failed request
                        // is logged as "No locations" and the message falls back to offline
                        // delivery.
                        if (!connectRequest.isFailed()) {

                            o.startTo(target, con_id, subchannel, audio, connectRequest, deviceName);

                            o.startLowLatency(target);

                            AudioRouter.Route route = Analytics.getAudioRouter()
                                    .getRoute();

                            // Bluetooth and wearable routes ask for a longer begin timeout.
                            if (route == AudioRouter.Route.BLUETOOTH || route == AudioRouter.Route.WEARABLE) {

                                connectRequest.setExtendedTimeout(true);

                                Logger.log("Requesting extended message begin timeout");
                            }

                            connectRequest.execute(null, new MessageBeginRunnable(o, connectRequest));

                            // After a user message starts, a pending tunnel is prepared for that
                            // user through startBlueTooth.
                            if (target instanceof User) {

                                startBlueTooth((User) target);
                            }

                            started = true;
                        } else {

                            logError("No locations");

                            started = false;
                            offline = true;
                        }
                    } else {

                        started = false;
                    }

                    // An offline message starts without a connection, and started stays false.
                    if (offline) {

                        o.startOffline(target, audio);

                        changed = true;
                    } else {

                        changed = false;
                    }
                }

                // Only a started message becomes current. Its done callback calls onStop only
                // while it is still current.
                if (started) {

                    this.outgoingMessage = o;

                    o.addDoneCallback(() -> {
                        synchronized (this) {

                            if (o == this.outgoingMessage) {
                                o.onStop();
                            }
                        }

                    });
                    Logger.log("Starting " + o
                            .toString());
                    o.startRecording();

                    changed = true;
                }
            } else {

                logError("Can't create encoder");

                started = false;
                changed = false;
            }

            // A message that did not start, offline with relay enabled and a target that can
            // receive, still becomes current, and the roster opens a chat with a
            // DisconnectListener.
            if (!started && changed && offline && this.host
                    .isRelayEnabled() && this.host.canReceiveMessage(target, false)) {

                this.outgoingMessage = o;

                roster.startChat(target, true, new DisconnectListener(this, o));

                changed = true;
            }

            // Example: an offline message without relay gives changed=true but outgoingMessage is
            // not o, so listeners are told yet false is returned.
            result = changed && this.outgoingMessage == o;
        }


        return finishSend(result, changed);
    }

    /**
     * Status flags and listeners are updated only when something changed, after the caller
     * released the lock.
     */
    private boolean finishSend(boolean result, boolean changed) {

        if (changed) {

            updateStatusFlags();

            notifyListeners();
        }
        return result;
    }

    private static void logError(String text) {

        Logger.error(text);
    }

    /**
     * Clears disable bits. startSwitching runs only when the result becomes zero: with 0x22 set,
     * removing 0x2 leaves 0x20 and does nothing else, and removing 0x20 next switches.
     */
    public void removeWakeLock(int flagValue) {

        boolean m = false;

        synchronized (this) {

            int old = this.disabledFlags;
            // flagValue ^ 0xFFFFFFFF is ~flagValue; the extra mask leaves an int unchanged.
            this.disabledFlags &= ((flagValue ^ 0xFFFFFFFF) & 0xFFFFFFFF);
            m = (old != 0 && this.disabledFlags == 0);
        }

        if (m)
        {
            startSwitching();
        }
    }

    /**
     * Prepares a pending outgoing tunnel to a single user and returns true once the setup request
     * is sent, not when it succeeds. It returns false for a group, the current user, the feature
     * on, relay or tunnels not allowed, a pending tunnel still present, an unsupported status, or
     * no encoder or stream.
     */
    public boolean startBlueTooth(User contact) {

        if (contact == null || contact.isGroup() || contact
                .matchesName(this.host.getCurrentUserName()))
        {
            return false;
        }

        if (this.host.isFeatureEnabled2()) {
            return false;
        }

        if (!this.host.isRelayEnabled() || !this.host
                .isTunnelAllowed()) {
            return false;
        }

        // Other pending tunnels for this contact are cancelled first; one that remains afterwards
        // still blocks a new setup.
        this.cache.cancelPendingTunnels(contact);

        if (this.cache.getPendingTunnel(contact) != null) {
            return false;
        }

        int status = contact.getStatus();
        // Only statuses 2, 3, 4 and 5 accept a tunnel.
        if (status != 2 && status != 4 && status != 3 && status != 5) {
            return false;
        }

        ArrayList<Object> recipients = new ButtonList();
        recipients.add(contact);

        int encoderId = pickEncoder(contact, false);
        if (encoderId <= 0) {
            return false;
        }

        int bufferSize;
        if (recipients.size() == 0) {
            bufferSize = 0;
        } else {
            bufferSize = this.host.getBufferSize();
            // The buffer size is the smaller of the host's size and each non-group recipient's
            // encoder limit.
            for (int i = 0; i < recipients.size(); i++) {
                Contact recipient = (Contact) recipients.get(i);
                if (!recipient.isGroup()) {
                    bufferSize = Math.min(bufferSize, recipient.getEncoderLimit());
                }
            }
        }

        AudioSource enc = Analytics.getAudioStreams().getStream(encoderId, bufferSize);
        if (enc == null) {
            return false;
        }

        byte[] buffer = enc.getData();

        Codec codec = null;

        // Unlike sendMessage, the codec is always newly opened here and attached to the
        // connection's encoder.
        if (this.host.isCurrentUserAdmin() || contact.isTunnelCapable()) {

            codec = Analytics.getConnection().openCodec(Analytics.getConnection().takeBuffer());

            Encoder encryptor = Analytics.getConnection().getEncoder();
            encryptor.attachCodec(codec);
            buffer = encryptor.transform(buffer);
        }

        int timeout = enc.getDelay();

        OutgoingTunnel pt = new OutgoingTunnel(contact);
        // The tunnel records the encoder id, which createEncoderFor and sendMessage compare as
        // position, together with the jitter buffer, codec and a new history id.
        pt.configure(encoderId, enc.getJitterBuffer(), codec);
        pt.setBuffer(HistoryManager.createId());

        SendTunnelSetupTask request = new SendTunnelSetupTask(this.host, contact, enc.getName(), buffer, timeout, codec, this.host.getActiveUserName(), pt.getBuffer());

        // Registered as pending before the request runs, so a failure callback can find and remove
        // it.
        this.cache.addPendingTunnel(pt);

        request.setListener(new ChannelStartListener(pt));

        // On failure the pending tunnel is removed, and the host hears of the failure only when
        // the request was not merely busy.
        request.execute(TimerManager.getInstance().getState(), () -> {
            if (!request.isSucceeded()) {
                Logger.error("Failed to start " + pt);
                this.cache.removePendingTunnel(contact);
                if (!request.isBusy()) {
                    this.host.onTunnelFailed(contact.getName());
                }
            }
        });

        return true;
    }



    /**
     * Stops everything tied to a contact. flag=true forces it; otherwise prioritized incoming
     * messages and outgoing ones past state 0, no longer recording or already disconnected are
     * spared. Queued messages are canceled rather than removed, and sending messages are stopped
     * and removed.
     */
    public void stopForContact(Contact contact, boolean flag) {

        if (contact == null) {

            return;
        }

        boolean changed = false;

        boolean listChanged = false;

        boolean stopOutgoing = false;

        synchronized (this) {

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);

                // Matching queued messages are marked canceled and silenced but stay queued until
                // pickNextIncoming drops them.
                if (contact.isSameContact(msg.contact) && (
                                     flag || !msg.isPrioritized())) {

                    msg.addFlags(32768);

                    msg.stopPlayback();
                    changed = true;
                }
            }

            if (this.activeMessage != null &&

                               contact.isSameContact(this.activeMessage.contact) && (flag || !this.activeMessage




                               .isPrioritized())) {

                clearActiveMessage(false, false);

                changed = true;
            }

            OutgoingVoiceMessage outgoing = this.outgoingMessage;
            // The outgoing message is only marked here and ended after the lock is released, since
            // endOutgoing takes the lock and calls the host.
            if (outgoing != null &&

                               contact.isSameContact(outgoing.contact) && (flag || (outgoing




                               .getState() == 0 && !outgoing.getIsNotRecording() && !outgoing.sentDisconnect))) {


                listChanged = true;
                stopOutgoing = true;
            }


            for (int j = 0; j < this.sendingMessages.size(); j++) {

                OutgoingVoiceMessage msg = (OutgoingVoiceMessage) this.sendingMessages.get(j);

                if (contact.isSameContact(msg.contact) && (
                                     flag || (msg.getState() == 0 && !msg.getIsNotRecording() && !msg.sentDisconnect)))

                {
                    msg.stop();

                    this.sendingMessages.remove(j);

                    listChanged = true;
                    // Removal shifts the list, so j is stepped back to examine the element moved
                    // into slot j.
                    j--;
                }
            }
        }


        // endOutgoing(true) cancels, so the host is not told of a normal end.
        if (stopOutgoing) {

            endOutgoing(true);
        }

        if (changed || stopOutgoing) {

            notifyListeners();
        }

        if (listChanged) {
            updateStatusFlags();
        }

        if (changed) {
            updateSendingState();
        }
    }

    /**
     * Cancels and unmutes queued messages whose contact is no longer in the host's list, then
     * clears the active message when its contact is gone.
     */
    public void pruneMissingContacts() {

        boolean changed = false;

        ContactList contacts = this.host.getContacts();

        synchronized (this) {

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);

                if (contacts.getContact(msg.contact) == null) {

                    msg.setMuted(false);

                    msg.addFlags(32768);

                    changed = true;
                }
            }
        }


        // The active check is a separate locked step after the queue loop; the listener and
        // sending updates follow only if either step changed something.
        synchronized (this) {

            if (this.activeMessage != null && contacts.getContact(this.activeMessage.contact) == null) {

                clearActiveMessage(false, false);

                changed = true;
            }
        }


        if (changed) {

            notifyListeners();

            updateStatusFlags();

            updateSendingState();
        }
    }


    /**
     * With a null selection, matchesSender returns true only for a message whose contact is null.
     * So every queued message that has a contact is canceled, and an active one with a contact is
     * stopped.
     */
    public void stopForAccount(ChannelRef account) {

        boolean changed = false;

        synchronized (this) {

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);


                if (!matchesMessageSender(msg.contact, msg
                        .text, msg.channel, msg.getContact2(), null)) {

                    msg.addFlags(32768);

                    changed = true;
                }
            }
        }


        synchronized (this) {

            if (this.activeMessage != null &&

                               !matchesMessageSender(this.activeMessage.contact, this.activeMessage
                    .text, this.activeMessage
                    .channel, this.activeMessage

                    .getContact2(), null)) {

                if (!this.activeMessage.isFinished()) {

                    this.activeMessage.setMuted(true);

                    stopMessage(this.activeMessage, true);

                    this.activeMessage = null;
                } else {

                    clearActiveMessage(false, false);
                }

                changed = true;
            }
        }


        if (changed) {

            notifyListeners();

            updateStatusFlags();

            updateSendingState();
        }
    }


    /**
     * Bit 0x20 of disabledFlags marks a switch in progress. While it is set, sendMessage refuses,
     * onMessageReady does not play and isRecording returns false. A second call during a switch
     * is rejected.
     */
    public void switchToMessage(HistoryItem contentKind) {

        IncomingMessage endedMessage = null;

        synchronized (this) {

            // The 0x20 bit is set and cleared within this method, between its two locked steps.
            if ((this.disabledFlags & 0x20) != 0) {

                Logger.error("Can't switch to a message: already switching to another message");

                return;
            }

            // Switching to the item already active restarts it, and disable bits are left
            // untouched.
            if (this.activeMessage != null && (Object) this.activeMessage.getVoiceMessage() == contentKind) {

                this.activeMessage.startPlaying();
                return;
            }

            if (this.activeMessage != null) {

                endedMessage = this.activeMessage;

                if (!this.activeMessage.isFinished()) {

                    this.activeMessage.setMuted(true);

                    stopMessage(this.activeMessage, true);

                    this.activeMessage = null;

                    updateStatusFlags();
                } else {

                    clearActiveMessage(false, false);
                }
            }


            // The bit is set directly, not through addWakeLock, so startSwitching does not run for
            // it.
            this.disabledFlags |= 0x20;
        }


        if (endedMessage != null) {

            notifyListeners();

            this.host.setBusyState(false);
        }


        synchronized (this) {

            // 0xFFFFFFDF clears only bit 0x20.
            this.disabledFlags &= 0xFFFFFFDF;

            if (this.activeMessage == null && this.disabledFlags == 0) {


                // Plays the queued message whose voice item is contentKind. If none matches,
                // pickNextIncoming retries with no filter and plays the oldest eligible message.
                pickNextIncoming(true, null, contentKind);
            }
        }
    }


    /**
     * Ends rather than cancels: a transmitting message is reported to the host as ended, and vox
     * is restarted otherwise.
     */
    public OutgoingVoiceMessage cancelOutgoing() {

        return endOutgoing(false);
    }


    /**
     * For the given contact, updates the flags of the channel user and subchannel whose name
     * matches, on the active message and every queued one. An empty name does nothing.
     */
    public void setContactMuted(Contact contact, String matchName, int amount, boolean muted) {
        if (!ImageUtils.isEmpty(matchName)) {

            synchronized (this) {


                if (this.activeMessage != null) {

                    Contact c = this.activeMessage.contact;
                    if (c != null && c.isSameContact(contact)) {

                        ChannelUser user = this.activeMessage.channel;
                        if (user != null && user.isSameName(matchName)) {

                            user.updateFlags(amount, muted);
                        }

                        ChannelUser subchannel = this.activeMessage.getContact2();
                        if (subchannel != null && subchannel.isSameName(matchName)) {

                            subchannel.updateFlags(amount, muted);
                        }
                    }
                }

                for (int i = 0; i < this.incomingMessages.size(); i++) {

                    IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);

                    Contact c = msg.contact;
                    if (c != null && c.isSameContact(contact)) {

                        ChannelUser user = msg.channel;
                        if (user != null && user.isSameName(matchName)) {

                            user.updateFlags(amount, muted);
                        }

                        ChannelUser subchannel = msg.getContact2();
                        if (subchannel != null && subchannel.isSameName(matchName)) {

                            subchannel.updateFlags(amount, muted);
                        }
                    }
                }
            }
        }
    }


    /**
     * Releases the cache, the active, outgoing and last played messages, both queues and the
     * per-contact messages; fields and lists keep their entries.
     */
    @Override
    public void reset() {

        this.cache.clear();

        synchronized (this) {

            if (this.activeMessage != null) {

                this.activeMessage.release();
            }

            if (this.outgoingMessage != null) {

                this.outgoingMessage.release();
            }

            if (this.lastPlayed != null) {

                this.lastPlayed.release();
            }

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                // Queued incoming messages are released through the OutgoingMessage type, as the
                // cast shows.
                OutgoingMessage m = (OutgoingMessage) this.incomingMessages.get(i);

                m.release();
            }

            for (int j = 0; j < this.sendingMessages.size(); j++) {

                OutgoingMessage m = (OutgoingMessage) this.sendingMessages.get(j);

                m.release();
            }

            for (IncomingMessage m : this.currentMessage.values())
            {
                m.release();
            }
        }
    }

    /**
     * Returns the first queued message whose voice item name equals packetId ignoring case, or
     * null for an empty name or no match.
     */
    public IncomingMessage findByName(String packetId) {

        if (!ImageUtils.isEmpty(packetId)) {

            synchronized (this) {

                for (int i = 0; i < this.incomingMessages.size(); i++) {

                    IncomingMessage incoming = (IncomingMessage) this.incomingMessages.get(i);

                    String name = incoming.getVoiceMessage().getName();

                    if (name != null && StringUtils.compareIgnoreCase(name, packetId) == 0)
                    {
                        return incoming;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void removeListener(MessageListener listener) {

        synchronized (this.listeners) {

            this.listeners.remove(listener);
        }
    }

    /**
     * The active incoming message, while it plays.
     */
    @Override
    public IncomingMessage getHistory() {

        IncomingMessage active = this.activeMessage;
        if (active == null || active.isStopped()) {

            return null;
        }

        return active;
    }


    /**
     * True when no message is being sent or played.
     */
    public boolean isIdle() {

        return this.outgoingMessage == null && this.activeMessage == null;
    }

    /**
     * True while sending and playback are disabled for any reason.
     */
    @Override
    public boolean isMuted() {

        return this.disabledFlags != 0;
    }

    @Override
    public boolean isActive() {

        OutgoingMessage last = this.lastPlayed;
        // True exactly when stop() has something to replay, since replayMessage also requires
        // chunks.
        return last != null && last.hasChunks();
    }

    /**
     * The incoming message being played, or null.
     */
    public IncomingMessage getCurrentMessage() {

        return this.activeMessage;
    }

    public OutgoingVoiceMessage getOutgoingMessage() {

        return this.outgoingMessage;
    }


    /**
     * Applies roster restrictions. Queued messages whose restriction is MUTED are canceled and an
     * active one is stopped, and the queue then moves on. Without a roster nothing happens.
     */
    @Override
    public void start() {

        RestrictionPolicy.RestrictionResult muted = RestrictionPolicy.RestrictionResult.MUTED;

        MessageEnvironment contacts = AppGlobals.getRoster();
        if (contacts == null) {
            return;
        }

        boolean changed = false;

        synchronized (this) {

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);

                if (contacts.getMessageRestriction(msg.getMessage()) == muted) {

                    msg.addFlags(32768);

                    changed = true;
                }
            }
        }


        synchronized (this) {

            IncomingMessage active = this.activeMessage;
            // The active check runs in a second locked step, after the queue.
            if (active != null && contacts.getMessageRestriction(active.getMessage()) == muted) {

                if (!this.activeMessage.isFinished()) {

                    this.activeMessage.setMuted(true);

                    stopMessage(this.activeMessage, true);

                    this.activeMessage = null;
                } else {

                    clearActiveMessage(false, false);
                }
                changed = true;
            }
        }

        if (changed) {

            notifyListeners();

            updateStatusFlags();

            updateSendingState();
        }
    }

    public IncomingMessage getActiveMessage() {

        return this.activeMessage;
    }


    /**
     * The last played message is read when the host is ready, not when stop() is called, so a
     * newer lastPlayed by then is what replays.
     */
    @Override
    public void stop() {

        this.host.runWhenReady(() -> replayMessage(this.lastPlayed));
    }

    /**
     * The second action of a PTT device (a BluSkye long press): the last played message is
     * replayed, as stop() does.
     */
    public void handleSecondaryAction() {

        stop();
    }

    /**
     * Only the change from 0 to 1 reports the client online.
     */
    protected synchronized void incrementLiveCount() {

        if (++this.checkPending == 1) {

            this.host.setOnlineState(true);
        }
    }

    /**
     * A null selection compares against no contact, text or user. matchesSender then matches only
     * when the message's contact is also null.
     */
    public boolean matchesMessageSender(Contact contact, String text, ChannelUser channel, ChannelUser subchannel, ChannelRef selection) {

        Contact selected;
        String selectedText;
        ChannelUser selectedUser;
        if (selection != null) {

            selected = selection.getContact();
            selectedText = selection.getSubchannel();
            selectedUser = selection.getChannelUser();
        } else {

            selected = null;
            selectedText = null;
            selectedUser = null;
        }

        return matchesFilter(contact, text, channel, subchannel, selected, selectedText, selectedUser);
    }

    /**
     * A stopped active message counts as not playing even while it is still the active one.
     */
    public boolean isPlaying() {

        IncomingMessage active = this.activeMessage;
        return active != null && !active.isStopped();
    }

    /**
     * Reduces the users to names and takes the role from the subchannel user, with 0 when there is
     * none, then compares non-strictly.
     */
    public boolean matchesFilter(Contact contact, String text, ChannelUser channel, ChannelUser subchannel, Contact other, String otherText, contact.ChannelUser otherUser) {

        String channelName = channel != null ? channel.getName() : null;
        String subchannelName;
        int role;
        if (subchannel != null) {

            subchannelName = subchannel.getName();
            role = subchannel.getRoles();
        } else {

            subchannelName = null;
            role = 0;
        }

        return matchesSender(contact, text, channelName, subchannelName, role, other, otherText, otherUser != null ? otherUser.getName() : null, false);
    }

    @Override
    public AlertResolver<ContactMessage> getContacts() {

        return this.messageSource;
    }

    // Decides whether a message from one sender belongs to the same conversation as another;
    // channels with user roles treat an empty or "admin" text specially
    public boolean matchesSender(Contact contact, String text, String channelName, String senderName, int role,
            Contact other, String otherText, String otherChannelName, boolean strict) {

        // Two null contacts match. One null contact falls through to false at the end.
        if (contact == null && other == null) {
            return true;
        }

        if (contact != null && other != null) {

            if (!contact.isSameContact(other)) {
                return false;
            }

            // Only type 1 contacts, cast to ChannelWithSettings, compare texts and names; any other type
            // matches on the contact alone.
            if (contact.getType() != 1) {
                return true;
            }

            ChannelWithSettings channel = (ChannelWithSettings) contact;
            boolean hasUsers = channel.hasAnyUserFlag();

            // A channel without user flags in mode two or three that is not restricted matches any
            // sender.
            if (!hasUsers && channel.isModeTwoOrThree() && !channel.isRestricted()) {
                return true;
            }

            String effectiveText = "";

            // Without user flags, an empty other text or equal texts match. Example: "ops" against
            // "ops" is true, and "ops" against "" is true.
            if (!hasUsers && (ImageUtils.isEmpty(otherText) || (otherText == null ? "" : otherText).equals(text == null ? "" : text))) {
                return true;
            }

            // From here on, nulls are treated as empty strings.
            if (text == null) {
                text = "";
            }
            if (channelName == null) {
                channelName = "";
            }
            if (otherText == null) {
                otherText = "";
            }
            if (otherChannelName == null) {
                otherChannelName = "";
            }
            if (senderName == null) {
                senderName = "";
            }

            if (hasUsers) {

                // With user flags in mode two or three, an empty or "admin" text with no channel
                // name from a non-moderator becomes "admin" addressed by the sender's name.
                // Example: text "", channel "", sender "ann" gives text "admin" and channel "ann".
                if (channel.isModeTwoOrThree() && (text.length() == 0 || text.equalsIgnoreCase("admin")) && channelName.length() == 0 && !ChannelUser.isModeratorRole(role)) {

                    channelName = senderName;
                    text = "admin";
                } else if (text.equalsIgnoreCase("admin") && channelName.length() == 0 && !ChannelUser.isAdminRole(role) && (!channel.isModeTwoOrThree() || ChannelUser.isModeratorRole(role))) {

                    channelName = senderName;
                }
            } else if (text.equalsIgnoreCase("admin") && Contact.namesEqual(channelName, this.host.getCurrentUserName()) && otherChannelName.length() == 0) {

                // Without user flags, an "admin" message addressed to the current user fills an
                // empty other channel name with that name, so the comparisons below match.
                otherChannelName = channelName;
            }

            String currentUser = this.host.getCurrentUserName();
            if (currentUser == null) {
                currentUser = "";
            }

            // effectiveText stays empty only for an "admin" text with user flags, an admin role
            // and the current user as channel name; such a message compares as having no text.
            if (!hasUsers || !ChannelUser.isAdminRole(role) || !text.equalsIgnoreCase("admin") || !Contact.namesEqual(currentUser, channelName)) {
                effectiveText = text;
            }

            // Equal texts then need either both names empty, or a message to the current user
            // paired with the sender's name, or, for non-empty text, equal channel names.
            if (effectiveText.equalsIgnoreCase(otherText)) {

                if (effectiveText.length() == 0) {

                    if (channelName.length() == 0 && otherChannelName.length() == 0) {
                        return true;
                    }

                    if (Contact.namesEqual(currentUser, channelName) && otherChannelName.equalsIgnoreCase(senderName)) {
                        return true;
                    }
                } else if (channelName.equalsIgnoreCase(otherChannelName)) {
                    return true;
                }
            }

            // Non-strict comparisons also accept, against an empty other text and name, an admin
            // text or an empty text addressed to the current user; sendMessage passes strict=true
            // and skips these.
            if (!strict && hasUsers) {

                if (ImageUtils.isEmpty(otherText) && ImageUtils.isEmpty(otherChannelName)) {

                    if (effectiveText.equalsIgnoreCase("admin")) {
                        return true;
                    }

                    if (effectiveText.length() == 0 && Contact.namesEqual(currentUser, channelName)) {
                        return true;
                    }
                } else if (senderName.length() == 0 && effectiveText.equalsIgnoreCase(otherText) && channelName.equalsIgnoreCase(otherChannelName)) {
                    // The last non-strict case requires no sender name and both text and channel
                    // equal.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True once an outgoing message exists and has finished connecting.
     */
    @Override
    public boolean isReady() {
        OutgoingVoiceMessage outgoing = this.outgoingMessage;
        return (outgoing != null && !outgoing.isConnecting());
    }

    /**
     * Timer callback. An empty queue or any message idle for too long leads to startCacheTimer,
     * which stops the timer when nothing unfinished remains and never reschedules an existing one.
     */
    public void checkCachedMessages() {

        synchronized (this) {

            // empty() is true with no queued messages, and that alone triggers the timer check.
            boolean update = this.incomingMessages.empty();

            IncomingMessage active = this.activeMessage;
            if (active != null && active.isIdleTooLong()) {

                update = true;
            }

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                if (((IncomingMessage) this.incomingMessages.get(i)).isIdleTooLong()) {

                    update = true;
                }
            }

            if (update) {

                startCacheTimer();
            }
        }
    }

    /**
     * false tears everything down: the active message is force-cleared, outgoing is ended,
     * lastPlayed and per-contact entries are forgotten, and the incoming queue is emptied. true
     * only halts playback and keeps the messages. Sending messages, the timer, the live counter
     * and the tunnel cache are cleared either way.
     */
    @Override
    public void setKeepMessages(boolean keepMessages) {

        synchronized (this) {

            if (!keepMessages) {

                clearActiveMessage(true, false);

                cancelOutgoing();

                this.lastPlayed = null;

                this.currentMessage.clear();
            } else {

                // Keeping messages halts the active one's playback without clearing it.
                if (this.activeMessage != null)
                {
                    this.activeMessage.stopPlayback();
                }
            }
        }

        OutgoingVoiceMessage outgoing = null;

        synchronized (this) {

            outgoing = this.outgoingMessage;
        }

        // A kept outgoing message survives only if it can resume; otherwise it is released, and if
        // it was transmitting the host is told it ended.
        if (outgoing != null && (!keepMessages || !outgoing
                 .canResume())) {

            // The bps figure in the log is getBitrate multiplied by 8.
            Logger.log(TextBuilders.newBuilderWith("Ending a ").append(outgoing.getIsTunneled() ? "tunnel " : "").append("message [").append(outgoing.flags).append("] to ").append(outgoing.contact).append(" (").append(outgoing
                    .getBitrate() * 8).append(" bps, ").append(outgoing
                    .getPacketCount()).append(" packets)").toString());

            boolean m = outgoing.getIsTransmitting();

            releaseOutgoing(outgoing);

            if (m)
            {
                this.host.onMessageOutEnd(outgoing);
            }
        }


        synchronized (this) {

            for (int i = 0; i < this.incomingMessages.size(); i++) {

                IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);

                msg.stopPlayback();

                if (!keepMessages)
                {
                    msg.setMuted(false);
                }
            }

            // Queued messages are unmuted first, so nothing is left silenced when they are
            // dropped.
            if (!keepMessages) {

                this.incomingMessages.reset();
            }

            for (int j = 0; j < this.sendingMessages.size(); j++) {

                OutgoingVoiceMessage outgoingMessage = (OutgoingVoiceMessage) this.sendingMessages.get(j);

                outgoingMessage.stop();
            }

            this.sendingMessages.reset();

            if (this.cacheTimer != null) {

                this.cacheTimer.stop();
                this.cacheTimer = null;
            }

            // A nonzero counter here is forced to 0, offline is reported and the mismatch is
            // logged.
            if (this.checkPending != 0) {

                this.checkPending = 0;

                this.host.setOnlineState(false);

                Logger.error("Logic error: broken live message counter (reset)");
            }
        }


        // Tunnels are cleared after the lock is released, before listeners and status flags are
        // updated.
        this.cache.clear();

        notifyListeners();

        updateStatusFlags();
    }


    /**
     * Runs (through AudioDeviceAcquiredTask) once the audio route for the message is acquired, and starts
     * it. Acts only on the active message. The reset and host callback happen outside the lock, so the
     * message is checked again before playing; if another message took over, this one's audio is
     * released.
     */
    public void onAudioDeviceAcquired(IncomingMessage message) {

        if (message == this.activeMessage) {

            if (!message.isAborted()) {

                message.resetPlayback();

                this.host.onIncomingPlay(this.activeMessage);

                MessageEnvironment roster = AppGlobals.getRoster();

                if (roster != null) {

                    // Plugins hear of the received message only on this path; resumeActive
                    // performs the same start without this notice.
                    roster.getPluginHost().onMessageReceived(new chat.messages.OutgoingMessage(message.contact, message.getVoiceMessage()));
                }
            }

            synchronized (this) {

                if (message == this.activeMessage) {

                    message.startPlaying();
                } else {

                    message.releaseAudio();
                }
            }

            notifyListeners();
        }
    }


    @Override
    public boolean isConnecting() {

        OutgoingVoiceMessage outgoing = this.outgoingMessage;
        return outgoing != null && outgoing.isConnecting();
    }


    @Override
    public void setListener(MessageListener listener) {

        synchronized (this.listeners) {

            this.listeners.add(listener);
        }
    }

    /**
     * Restarts the active message after its audio returns, with the same recheck as
     * onAudioDeviceAcquired but without the plugin notice. A message that is not active is
     * ignored.
     */
    public void resumeActive(IncomingMessage message) {

        if (message == this.activeMessage) {

            if (!message.isAborted()) {

                message.resetPlayback();

                this.host.onIncomingPlay(this.activeMessage);
            }

            synchronized (this) {

                if (message == this.activeMessage) {

                    message.startPlaying();
                } else {

                    message.releaseAudio();
                }
            }

            notifyListeners();
        }
    }


    /**
     * Adjusts only the active message; queued ones keep their gain.
     */
    @Override
    public void setVolume(int volume) {

        IncomingMessage active = this.activeMessage;
        if (active != null)
        {
            active.setDecoderGain(volume);
        }
    }

    /**
     * Same stop as the done callback sendMessage registers: onStop runs only while the message is
     * still current.
     */
    public void onOutgoingEnded(OutgoingVoiceMessage message) {

        synchronized (this) {

            if (message == this.outgoingMessage) {

                message.onStop();
            }
        }
    }

    /**
     * The contact open on the talk page: the client's selection (the dispatch views read it).
     */
    @Override
    public Contact getSelectedContact() {
        return host.getSelectedContact();
    }

    /**
     * The contact of the outgoing message.
     */
    public Contact getOutgoingContact() {
        OutgoingMessage outgoing = this.outgoingMessage;
        if (outgoing != null) {
            return outgoing.contact;
        }
        return null;
    }


    /**
     * The contact of the incoming message that plays.
     */
    @Override
    public Contact getCurrentContact() {

        IncomingMessage active = this.activeMessage;
        if (active != null && !active.isStopped()) {

            return active.contact;
        }

        return null;
    }


    /**
     * Drops per-contact entries and lastPlayed whose contact is gone or pending deletion, and
     * notifies listeners if anything went.
     */
    public void refreshContactsCheck() {

        boolean changed = false;


        synchronized (this) {

            ContactList contacts = this.host.getContacts();

            // removeStaleEntries needs a ContactList; host.getContacts supplies one.
            changed = removeStaleEntries(contacts);

            OutgoingMessage last = this.lastPlayed;
            if (last != null) {

                Contact c = last.contact;


                if (c == null) {

                    this.lastPlayed = null;

                    changed = true;
                } else {

                    c = contacts.getContact(c);

                    if (c == null || c.isDeletePending()) {

                        this.lastPlayed = null;

                        changed = true;
                    }
                }
            }
        }

        if (changed)
        {
            notifyListeners();
        }
    }

    /**
     * Tells the relay server to cancel the transfer for the encoder of the outgoing message and of
     * every sending message.
     */
    @Override
    public synchronized void flush() {

        if (this.outgoingMessage != null) {

            RelayServer.getInstance().onTransferCancel(this.outgoingMessage
                    .getEncoder());
        }

        for (int i = 0; i < this.sendingMessages.size(); i++)
        {
            RelayServer.getInstance().onTransferCancel(((OutgoingVoiceMessage) this.sendingMessages
                    .get(i)).getEncoder());
        }
    }


    /**
     * True exactly when no disable bit is set, including the 0x20 switching bit.
     */
    @Override
    public boolean isRecording() {

        return (this.disabledFlags == 0);
    }

    /**
     * Takes the lock one element at a time so that stop() on a removed message runs without it.
     * The index advances only past messages that are kept.
     */
    public void removeFinishedMessages() {
        int i = 0;
        boolean changed = false;

        while (true) {

            OutgoingVoiceMessage msg;
            boolean removed;

            synchronized (this) {

                if (i >= this.sendingMessages.size()) {
                    break;
                }

                msg = (OutgoingVoiceMessage) this.sendingMessages.get(i);

                if (msg.isFinished()) {

                    this.sendingMessages.remove(i);
                    removed = true;
                } else {

                    i++;
                    removed = false;
                }
            }

            if (removed) {

                msg.stop();

                changed = true;
            }
        }


        if (changed)
        {
            updateStatusFlags();
        }
    }


    /**
     * Example: when nextId reaches Integer.MAX_VALUE it is reset to 16777216 first, so MAX_VALUE
     * is never returned and the range is 16777216 to 2147483646.
     */
    @Override
    public synchronized int getState() {

        if (this.nextId == Integer.MAX_VALUE)
        {
            this.nextId = 16777216;
        }

        return this.nextId++;
    }


    /**
     * Handles the answer to a message's begin request. A rejection is matched by id to the
     * outgoing or a sending message: state 2 is stopped silently, while state 1, or state 0
     * without retry, is stopped and reported as an error. The passed message is then cleared if it
     * is still current and finished.
     */
    public void onOutgoingStarted(OutgoingVoiceMessage outgoing, ConnectRequest request) {

        boolean accepted = request.isAccepted();

        boolean changed = true;

        // An accepted request skips straight to the current-message check.
        if (!accepted) {

            int id = request.getMessageId();

            boolean current;
            int state;
            OutgoingVoiceMessage error;

            synchronized (this) {

                error = this.outgoingMessage;
                if (error != null && error.flags == id) {

                    state = error.getState();
                    current = true;
                } else {

                    error = null;
                    state = 0;

                    for (int i = 0; i < this.sendingMessages.size() && error == null; i++) {

                        OutgoingVoiceMessage outgoingMessage = (OutgoingVoiceMessage) this.sendingMessages.get(i);

                        if (outgoingMessage.flags == id) {

                            state = outgoingMessage.getState();

                            // Only a state 2 message is removed from sendingMessages here; others
                            // stay until removeFinishedMessages.
                            if (outgoingMessage
                                    .getState() == 2) {

                                this.sendingMessages.remove(i);
                            }

                            error = outgoingMessage;
                        }
                    }
                    current = false;
                }
            }


            if (error != null) {

                if (state == 2) {

                    updateStatusFlags();

                    error.stop();
                } else {

                    // Example: state 0 with canRetry true is left alone so it can retry; state 1
                    // always reports an error.
                    if (state == 1 || (state == 0 && !error
                            .canRetry())) {

                        int reason = 0;

                        // Reason 5 is chosen from the passed message's cancel state, and 0
                        // otherwise.
                        if (outgoing.getIsCanceled()) {

                            reason = 5;
                        }

                        error.stop();

                        updateStatusFlags();

                        notifyListeners();

                        this.host.onMessageError(error, current, reason);
                        error.finishSending();
                    }
                }
            }
        }

        synchronized (this) {

            OutgoingVoiceMessage outgoingMessage = this.outgoingMessage;

            if (outgoingMessage != null && outgoing == outgoingMessage) {

                if (outgoingMessage.isFinished()) {

                    this.outgoingMessage.stop();
                    this.outgoingMessage = null;

                    updateStatusFlags();
                }
            } else {

                // Listeners and the queue are updated only when the passed message was still
                // current.
                changed = false;
            }
        }

        if (changed) {

            notifyListeners();

            updateSendingState();
        }
    }

    /**
     * The message resolver under the name dispatch code uses (MessageSession calls it contacts).
     */
    public AlertResolver<ContactMessage> getMessageSource() {

        return getContacts();
    }

    /**
     * Same as setContacts.
     */
    public void setMessageSource(AlertResolver<ContactMessage> messageSource) {

        setContacts(messageSource);
    }

    @Override
    public void setContacts(AlertResolver<ContactMessage> messageSource) {

        this.messageSource = messageSource;
    }

    /**
     * Routes a connection result by id to the outgoing or a sending message. A group result also
     * pauses playback of that group's active and queued incoming messages.
     */
    protected void onOutgoingConnected(ConnectRequest request, int id, Contact contact, ServerAddress address, boolean success, boolean retry, String details, long time) {

        OutgoingVoiceMessage msg;

        synchronized (this) {

            msg = this.outgoingMessage;

            if (msg == null || msg.flags != id) {

                msg = null;

                for (int i = 0; i < this.sendingMessages.size() && msg == null; i++) {

                    OutgoingVoiceMessage sending = (OutgoingVoiceMessage) this.sendingMessages.get(i);

                    if (sending.flags == id) {

                        msg = sending;
                    }
                }
            }
        }

        if (msg != null) {

            // Contact activity is updated unless the message is in state 2.
            if (msg.getState() != 2 && contact != null) {

                contact.updateActivity();
            }

            msg.onConnected(request, address, success, retry, details, time);

            if (contact != null && contact.isGroup()) {

                synchronized (this) {

                    IncomingMessage active = this.activeMessage;
                    if (active != null && contact.isSameContact(active.contact)) {

                        this.activeMessage.stopPlayback();
                    }

                    for (int i = 0; i < this.incomingMessages.size(); i++) {

                        IncomingMessage incoming = (IncomingMessage) this.incomingMessages.get(i);

                        if (contact.isSameContact(incoming.contact)) {

                            incoming.stopPlayback();
                        }
                    }
                }
            }

            // The state is read again after onConnected, which may have changed it.
            if (msg.getState() != 2) {

                notifyListeners();
            }
        }
    }


    /**
     * Changes the gain only when the active message is playing and its recipient name equals
     * contactName.
     */
    @Override
    public void setGain(String contactName, int vol) {

        if (!ImageUtils.isEmpty(contactName)) {

            IncomingMessage a = this.activeMessage;

            if (a != null && !a
                    .isStopped() && Contact.namesEqual(contactName, a
                    .getRecipient()))
            {
                a.setDecoderGain(vol);
            }
        }
    }

    /**
     * Queues a message with no tunnel and returns addIncomingMessage's code: 0 when queued or
     * already queued for the same contact, 3 for an id held by another contact.
     */
    public int getTrackedCount(ContactMessage outgoing) {

        return addIncomingMessage(outgoing, null);
    }

    /**
     * The recipient of the playing message, or null when nothing plays.
     */
    @Override
    public String getServerKey() {

        IncomingMessage active = this.activeMessage;
        if (active != null && !active.isStopped()) {

            return active.getRecipient();
        }

        return null;
    }

    /**
     * True when the contact's last active message has chunks, meaning block() would replay
     * something.
     */
    @Override
    public boolean isBlocked(contact.Contact contact) {

        if (contact == null) {
            return false;
        }

        OutgoingMessage a = this.currentMessage.get(contact.getId());
        if (a != null)
        {
            return a.hasChunks();
        }

        return false;
    }


    /**
     * The analytics event is logged for every message; an idle message is left queued.
     */
    public void removeMessage(IncomingMessage message) {

        Analytics.getAnalytics().logEvent(MessageEvent.MessageEventFactory.INSTANCE.voiceReceived(message, Analytics.getAudioRouter()));

        if (!message.isIdle()) {

            Logger.log("Remove the message from queue");

            synchronized (this) {

                findIncomingByPacketId(message.flags, true);
            }
        }
    }

    /**
     * Replays the contact's last active message once the host is ready; the entry is looked up
     * when the task runs.
     */
    @Override
    public void block(contact.Contact contact) {

        if (contact == null) {
            return;
        }

        this.host.runWhenReady(() -> replayMessage(this.currentMessage.get(contact.getId())));
    }

    /**
     * A packet whose id matches a queued message goes straight to it. Otherwise the id must name a
     * fresh tunnel, and the packet either continues the tunnel's current message, is dropped as
     * late, or starts a new message. orderObj is the packet's order number within the tunnel.
     */
    public void onPacket(int id, int orderObj, byte[] voiceBuffer) {

        IncomingMessage recipient = null;
        synchronized (this) {

            recipient = findIncomingByPacketId(id, false);
        }
        if (recipient != null) {

            recipient.onPacket(orderObj, voiceBuffer);

            return;
        }

        // Ids that match neither a queued message nor a tunnel are ignored.
        TunnelPacket pt = this.cache.getTunnelById(id);
        if (pt == null) {
            return;
        }

        if (!pt.isFresh()) {
            return;
        }

        int tunnelPacketId = pt.getSequence();

        // Example: sequence 16777300 with last packet 1000 and this packet 1600 differ by 600, at
        // least 500, so the sequence resets to 0 and a new message starts.
        if (tunnelPacketId > 0) {

            int lastSequence = pt.getLastSequence();
            if (lastSequence < 0 || Math.abs(lastSequence - orderObj) >= 500)
            {
                tunnelPacketId = 0;
            }
        }

        // Example: sequence 0, last packet 1000 and this packet 1200 differ by 200, so the packet
        // is taken as a late one from the ended message and dropped.
        if (tunnelPacketId < 1) {

            int lastSequence = pt.getLastSequence();
            if (lastSequence >= 0 && Math.abs(lastSequence - orderObj) < 500)

            {

                Logger.log("Skip this packet, it's late, packetId: " + orderObj + " lastPacket: " + lastSequence);

                return;
            }

            // The new message gets a getState id, which cannot collide with packet ids.
            tunnelPacketId = getState();

            Logger.log("Resuming " + pt);

            pt.setSequence(tunnelPacketId);

            // The tunnel is passed as both the source message and the stream.
            int created = addIncomingMessage(pt, pt);


            if (created == 0) {


                IncomingMessage voiceMessage = null;
                synchronized (this) {

                    voiceMessage = findIncomingByPacketId(tunnelPacketId, false);
                }
                if (voiceMessage != null)


                {
                    // The first packet's order number becomes the message's base index.
                    voiceMessage.setBaseIndex(orderObj);
                }
            } else {

                Logger.error("Failed to resume " + pt);


                // On failure the tunnel returns to sequence 0 and this packet is not delivered.
                pt.setSequence(0);

                tunnelPacketId = 0;
            }
        }

        if (tunnelPacketId > 0) {

            IncomingMessage voiceMessage = null;
            synchronized (this) {

                voiceMessage = findIncomingByPacketId(tunnelPacketId, false);
            }

            if (voiceMessage != null) {

                voiceMessage.onPacket(orderObj, voiceBuffer);
            }

            // The last order number is recorded only for packets delivered to a message.
            pt.setLastSequence(orderObj);
        }
    }


    /**
     * Ends the queued message with this id, pausing it or stopping it with a reason code. It
     * returns false for a null contact or an unknown id; contact is not otherwise read. The
     * message's timeout goes into commuting and its accepted state into accepted when that is
     * given.
     */
    public synchronized boolean stopIncoming(Contact contact, int flags, boolean pause, int reasonCode, BooleanHolder accepted, LongValue commuting) {

        if (contact == null) {

            return false;
        }

        IncomingMessage msg = findIncomingByPacketId(flags, false);
        if (msg == null) {

            return false;
        }

        commuting.setValue(msg.getTimeoutMs());

        // Even a finished message gets the stopped state, and the plugin notice below is still
        // sent.
        msg.setStopped(pause, reasonCode);

        if (!msg.isFinished()) {

            msg.stopPlayback();

            Logger.log("Stopping incoming " + msg);

            // pickNextIncoming(false) only prunes and picks without playing, so nothing new starts
            // from here.
            if (!msg.isPlaying() && !msg.isIdle()) {


                pickNextIncoming(false, null, null);
            }
        }

        if (accepted != null) {

            accepted.setEnabled(msg.isAccepted());
        }


        // Plugins receive the session end with the message's loss percentage.
        MessageEnvironment roster = AppGlobals.getRoster();

        if (roster != null) {

            roster
                    .getPluginHost().onSessionEnd(new VoiceInEnd(msg
                    .getMessage(), msg.getLossPercent()));
        }
        return true;
    }


    /**
     * Runs when a message's playback ends. Only for the active message does it clear playback and
     * let the queue move on; listeners are told in every case and the message's audio is always
     * released.
     */
    public void onMessageStopped(IncomingMessage msg) {

        AudioRouter connection = Analytics.getAudioRouter();

        boolean doChange = false;
        boolean musicEnded = false;
        boolean routeHeld = false;
        synchronized (this) {

            // Audio focus is taken before clearing when the message was playing and not aborted,
            // and the route is closed only after the audio is released.
            if (this.activeMessage == msg && connection != null) {
                routeHeld = (!msg.isAborted() && msg.isPlaying());
                if (routeHeld)
                {
                    connection.acquireFocus();
                }

                // force=true stops the player and removes the message from the queue.
                clearActiveMessage(true, false);

                musicEnded = true;
                doChange = true;
            }
        }

        notifyListeners();

        // The host is set busy only when the active message ended without being aborted.
        if (musicEnded && !msg.isAborted())
            this.host.setBusyState(true);
        msg.releaseAudio();

        if (routeHeld)

        {
            connection.closeRoute();
        }

        if (doChange)
            updateSendingState();
    }


    /**
     * Decides whether a message that has become ready plays now. Each failed rule adds a bit and
     * blocks playback. A message that does not play is queued on its contact and announced with a
     * MessageEvent, except an empty, offline-channel or restricted message, which returns early.
     */
    public void onMessageReady(IncomingMessage message) {

        Contact contact = message.contact;
        String text = message.text;
        ChannelUser channel = message.channel;
        ChannelUser subchannel = message.getContact2();

        boolean play;

        synchronized (this) {

            // Empty and offline-channel messages are removed from the queue, unlike the other
            // skips, which keep them.
            if (!message.hasChunks()) {

                findIncomingByPacketId(message.flags, true);

                Logger.log("Skip message from [" + describeSender(contact, text, channel, subchannel) + "] (empty message)");

                return;
            }

            ChannelWithSettings channelContact;
            if (contact instanceof ChannelWithSettings) {

                channelContact = (ChannelWithSettings) this.host.getContacts().getContact(contact);
            } else {

                channelContact = null;
            }

            if (channelContact != null) {

                if (channelContact.getStatus() == 0) {

                    findIncomingByPacketId(message.flags, true);

                    Logger.log("Skip message from [" + describeSender(contact, text, channel, subchannel) + "] (channel offline)");

                    return;
                }

                // A channel message is muted when its subchannel user is online and host audio is
                // disabled.
                message.setMuted(subchannel != null && !this.host.isAudioEnabled() && this.host.isContactOnline(subchannel.getName()));
            }

            MessageEnvironment roster = AppGlobals.getRoster();
            // A restricted message gains bit 2 and returns before stopMessage, and no event is
            // posted for it.
            if (roster != null && roster.getMessageRestriction(message.getMessage()) == RestrictionPolicy.RestrictionResult.MUTED) {

                if (message.isIdle()) {

                    Logger.log("Skip message from [" + describeSender(contact, text, channel, subchannel) + "] (message restricted)");
                }

                // Skip logs are written only while the message is idle, which avoids logging the
                // same skip repeatedly.
                message.addFlags(2);

                return;
            }

            // Busy mode blocks playback unless solo mode is on.
            if (this.host.isBusy() && !this.host.isSoloMode()) {

                if (message.isIdle()) {

                    Logger.log("Skip message from [" + describeSender(contact, text, channel, subchannel) + "] (busy mode)");
                }

                message.addFlags(2);

                play = false;
            } else {

                play = true;
            }

            if (contact != null && contact.isMuted() && !this.host.isAudioEnabled()) {

                if (message.isIdle()) {

                    Logger.log("Skip message from [" + describeSender(contact, text, channel, subchannel) + "] (contact muted)");
                }

                message.addFlags(32);

                // A muted contact replaces the busy bit 2 with bit 32, so the activity rule below
                // no longer sees busy as the sole reason.
                message.removeFlags(2);

                play = false;
            }

            ChannelRef selection = this.host.getWorkQueue();
            Contact selected = selection.getContact();

            boolean matchesSelection;

            if (contact != null && selected != null) {

                // Sender matching applies only when the selected contact is a type 1 channel with
                // user flags and the selection is visible.
                if (selected.getType() == 1 && ((ChannelWithSettings) selected).hasAnyUserFlag() && selection.isVisible()) {

                    if (!matchesMessageSender(contact, message.text, message.channel, subchannel, selection)) {

                        if (message.isIdle()) {

                            Logger.log("Skip message from [" + describeSender(contact, text, channel, subchannel) + "] (talking to "
                                    + describeSender(selected, selection.getSubchannel(), selection.getChannelUser(), null) + ")");
                        }

                        message.addFlags(4);

                        matchesSelection = false;

                        play = false;
                    } else {

                        matchesSelection = true;
                    }
                } else {

                    matchesSelection = false;
                }

                // Solo mode blocks messages from any contact but the selected one.
                if (this.host.isSoloMode() && !selected.isSameContact(contact)) {

                    if (message.isIdle()) {

                        Logger.log("Skip message from [" + describeSender(contact, text, channel, subchannel) + "] (solo with " + selected + ")");
                    }

                    message.addFlags(1);

                    play = false;
                }
            } else {

                matchesSelection = false;
            }

            // An urgent message in a mode two or three channel with user flags and state flag one
            // is treated as untrusted unless it matched the selection.
            if (!matchesSelection && channelContact != null && channelContact.isModeTwoOrThree() && channelContact.hasAnyUserFlag()
                    && channelContact.hasStateFlagOne() && message.isUrgent()) {

                if (message.isIdle()) {

                    Logger.log("Skip message from [" + describeSender(contact, text, channel, subchannel) + "] (mute untrusted)");
                }

                message.addFlags(8);

                play = false;
            }

            // Old messages are canceled outright.
            if (message.isOld()) {

                if (message.isIdle()) {

                    Logger.log("Skip message from [" + describeSender(contact, text, channel, subchannel) + "] (old message)");
                }

                message.addFlags(32768);

                play = false;
            }

            // Nothing else plays while disabled, recording or already playing.
            if (this.disabledFlags > 0 || this.outgoingMessage != null || this.activeMessage != null) {

                play = false;
            }

            // Playback also requires that, with the selection as filter, this message is the next
            // candidate; an older eligible message takes precedence.
            if (play) {

                OutgoingMessage next = pickNextIncoming(false, selected, null);

                if (next != null && next.flags != message.flags) {

                    play = false;
                }
            }

            // Expiry is checked last, and only for a message that would otherwise play.
            if (play && message.isExpired()) {

                message.addFlags(32768);

                play = false;
            }

            // done=true queues the skipped message's item on its contact.
            if (!play) {

                stopMessage(message, true);
            }
        }

        Contact activityContact = contact;

        // A skipped message reports activity only when busy mode (flag 2) alone skipped it and
        // while disable bit 2 is clear; a played message always reports its contact.
        if (message.getFlags() != 2 || (this.disabledFlags & 2) != 0) {

            activityContact = null;
        }

        if (play) {

            synchronized (this) {

                // With the host setting enabled, the item is queued on the contact even though it
                // also plays.
                if (this.host.isSettingEnabled()) {

                    stopMessage(message, true);
                }

                // The active slot is checked again under a new lock; if another message took it,
                // this one becomes a skip after all.
                if (this.activeMessage == null) {

                    activityContact = message.contact;

                    this.activeMessage = message;

                    setActiveRecipient(message, activityContact);

                    applyMessageAudio(message);

                    updateStatusFlags();

                    beginPlayback(message);

                    attachListener(message);
                } else {

                    play = false;
                }
            }
        }

        if (activityContact != null) {

            MessageEnvironment roster = AppGlobals.getRoster();

            if (roster != null) {

                roster.notifyContact(activityContact, ContentKind.MessageManager);
            }
        }

        // Every message that did not start is announced to the host with a MessageEvent.
        if (!play) {

            this.host.postEvent(new com.seldezo.client.core.packet.MessageEvent(message));
        }
    }


    /**
     * Re-resolves the contact of every held message against a new contact list.
     */
    public synchronized void refreshContacts(ContactList contacts) {

        refreshMessage(this.activeMessage, contacts);

        refreshMessage(this.lastPlayed, contacts);

        refreshMessage(this.outgoingMessage, contacts);

        for (int i = 0; i < this.incomingMessages.size(); i++) {

            refreshMessage((IncomingMessage) this.incomingMessages.get(i), contacts);
        }

        for (int j = 0; j < this.sendingMessages.size(); j++) {

            refreshMessage((OutgoingVoiceMessage) this.sendingMessages.get(j), contacts);
        }

        for (IncomingMessage m : this.currentMessage.values()) {

            refreshMessage(m, contacts);
        }
    }


    /**
     * Runs when an outgoing message actually starts. Any active incoming message is stopped or
     * cleared, and, unless the host is reconnecting, queued messages from other contacts that are
     * not playing are canceled. The start is announced once to the host, to plugins and to
     * listeners.
     */
    public void onOutgoingStart(OutgoingVoiceMessage message) {

        Contact contact = message.contact;

        if (contact != null) {

            IncomingMessage active = this.activeMessage;

            if (active != null) {

                // An unfinished message from the same type 0 contact is muted and queued on the
                // contact. The field is cleared only if it still holds that message.
                if (!active.isFinished() && contact.getType() == 0 && contact.isSameContact(active.contact)) {

                    active.setMuted(true);

                    stopMessage(active, true);

                    synchronized (this) {

                        if (this.activeMessage == active) {
                            this.activeMessage = null;
                        }
                    }

                    updateStatusFlags();
                } else {

                    // Every other active message, including a finished one, is cleared with
                    // force=false.
                    synchronized (this) {

                        clearActiveMessage(false, false);
                    }
                }
            }

            if (!this.host.isReconnecting2()) {

                boolean changed;

                synchronized (this) {

                    changed = false;

                    for (int i = 0; i < this.incomingMessages.size(); i++) {

                        IncomingMessage msg = (IncomingMessage) this.incomingMessages.get(i);

                        Contact c = msg.contact;

                        // Messages from the recipient itself, and any message already playing, are
                        // spared.
                        if (c != null && !c.isSameContact(contact) && !msg.isPlaying()) {

                            msg.addFlags(32768);

                            changed = true;
                        }
                    }
                }

                if (changed) {

                    notifyListeners();
                }
            }
        }

        // isStartNotified guards against announcing the same start twice.
        if (!message.isStartNotified()) {

            message.setStartNotified();

            this.host.onMessageOutStart(message);

            MessageEnvironment roster = AppGlobals.getRoster();

            if (roster != null) {

                roster.getPluginHost().onStreamStart(new VoiceOutStart(contact, message.getStartTime(), message.getOutbox()));
            }

            notifyListeners();
        }
    }
}
