/*
 * Keeps one link to a relay and supernode alive and moves messages over it. A UDP accept loop and
 * a TCP pipe reader push received frames onto incomingQueue and signal wakeSignal. A single
 * processing thread drains that queue, sends each message to its session, pending send or listener
 * callback, pushes pending sends forward and expires idle sessions. Two keep-alives run on timers:
 * snka over the TCP pipe, with a failure deadline, and rlka over UDP, with retries that fall back
 * to TCP-only mode. start must run before sends or sessions are accepted, and stop sets the stop
 * token, closes both transports and joins the threads. Scalar state is guarded by the instance
 * monitor, and each list by its own monitor.
 */
package app.expiry;

import android.os.SystemClock;

import app.device.BackgroundTask;
import app.device.Gate;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.NetworkConfig;
import com.seldezo.client.core.LogKt;
import com.seldezo.core.ServerAddress;
import com.seldezo.core.Session.Wrapper;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.NetworkMonitor;
import com.seldezo.platform.StringUtils;
import com.seldezo.platform.TimerManager;
import com.seldezo.platform.UdpSocketTransport;

import org.json.JSONException;
import org.json.JSONObject;

public class RelayServer implements ProtocolParser.Listener {

    /**
     * Created when the class loads; getInstance always returns this object, so every caller shares
     * its state.
     */
    private static final RelayServer instance = new RelayServer();
    /**
     * Stays -1 until setDefaultPort is called; it is static, so it is shared across start and stop
     * cycles.
     */
    private static int defaultPort = -1;
    /**
     * Set to five minutes past the current time whenever a command is skipped and the previous
     * mark has already passed. It is static, so it is shared by the whole process.
     */
    private static long lastSkipLogMs = 0;

    public static RelayServer getInstance() { return instance; }
    static int getDefaultPort() { return defaultPort; }

    /**
     * Address given to setLocalId. processMessage compares a UDP sender's host against it to pick
     * out relay traffic. closeConnections clears it, and setTcpOnly puts it back afterwards.
     */
    private ServerAddress localId = null;
    private SessionListener callbacks = null;
    private ConnectionQuality pingStats = null;
    /**
     * Created by each start and set by stop. The three timer wrappers, the processing loop and the
     * pipe reader all read it as their stop flag.
     */
    private BooleanHolder stopToken = null;
    /**
     * A fresh token for each startListening, so closeConnections ends only the UDP loop that owns
     * it.
     */
    private BooleanHolder listenToken = null;
    private BackgroundTask acceptThread;
    private BackgroundTask pipeThread;
    private Peer serverSocket = null;
    private Transport tcpPipe = null;
    /**
     * Set by the pipe reader when the pipe fails. While it is true, startSnkaTimer does nothing,
     * until setTcpPipe clears it for a new pipe.
     */
    private boolean tcpUnresponsive = false;
    private BackgroundTask processThread;
    /**
     * Kept sorted by entry name through binarySearch and insertAt, with at most one VoiceSender
     * per id; queueSend rejects a second one.
     */
    private ObjectArrayList pendingSends = null;
    /**
     * Sorted by name like pendingSends. It holds one ExpiringBatch per id, which the processing
     * loop expires.
     */
    private ObjectArrayList sessions = null;
    /**
     * FIFO of PacketHolders filled by the UDP and TCP reader threads and drained only by
     * runProcessLoop.
     */
    private ObjectArrayList incomingQueue = null;
    /**
     * Call and request id pairs already delivered, used to drop repeats; runProcessLoop prunes
     * expired entries at most every 5 s.
     */
    private ObjectArrayList seenMessages = null;
    /**
     * Both reader threads, addSession and queueSend signal it; runProcessLoop waits on it between
     * passes.
     */
    private final Gate wakeSignal = new Gate();
    private int listenPort = -1;
    private ServerAddress serverAddress = null;
    private long lastTcpActivityMs = 0;
    /**
     * Absolute elapsed-realtime time by which a TCP snka reply is expected. scheduleSnkaFail and
     * onEvent only ever move it later.
     */
    private long snkaDeadlineMs = 0;
    private long lastUdpRecvMs = 0;
    private long lastSnkaSentMs = 0;
    private long lastRlkaSentMs = 0;
    /**
     * True from the moment an rlka is sent until a matching reply arrives (resetRlkaTimer) or the
     * relay is judged unreliable.
     */
    private boolean rlkaPending = false;
    private int rlkaRetries = 0;
    private Peer udpSocket = null;
    /**
     * Built in start from the user id and contacts. Without it, no periodic snka timer is
     * scheduled.
     */
    private byte[] snkaPacket = null;
    /**
     * Null while in TCP-only mode, after the relay is judged unreliable, or after the UDP socket
     * dies. A null packet stops both sending rlka and matching rlka replies in runUdpLoop.
     */
    private byte[] rlkaPacket = null;
    private long snkaIntervalMs = 0;
    private long rlkaIntervalMs = 0;
    private long rlkaWindowMs = 0;
    /**
     * Timer ids use 0 for "none". Each wrapper built in start acts only when the firing id equals
     * the current field, so a timer that was replaced or cancelled and fires late is ignored.
     */
    private long snkaTimerId = 0;
    private long snkaFailTimerId = 0;
    private Wrapper<BooleanHolder> snkaTimer;
    private Wrapper<BooleanHolder> snkaFailTimer;
    private long rlkaTimerId = 0;
    private Wrapper<BooleanHolder> rlkaTimer;
    private boolean tcpOnly = false;
    /**
     * Set by start and by every setTcpOnly change, and cleared by the first rlka reply while not
     * TCP-only. In queueSend mode 0 it makes a send also use TCP.
     */
    private boolean switchingToUdp = false;
    private boolean contactListEnabled = false;
    private String relayHost = "";
    private String cookie = "";
    private int serverPort = 0;
    private boolean keepAlive = false;
    /**
     * Used by startSnkaTimer only if it lies in 1..snkaIntervalMs; otherwise the normal interval
     * applies.
     */
    private long snkaOverrideMs;
    /**
     * The last ten ids passed to queueSend, oldest first. isRecentSender lets replies from these
     * ids through even without a session.
     */
    private final ObjectArrayList recentSenders = new ButtonList();

    /**
     * Runs from the rlka timer and from resetRlkaTimer(true). If the last rlka is still unanswered
     * and either more than 3 retries have happened or no UDP reply arrived within rlkaWindowMs, it
     * gives up on the relay. It drops rlkaPacket and forces an immediate snka. Otherwise it sends
     * rlkaPacket and arms a 5000 ms retry timer. Example: lastUdpRecvMs 10000, window 15000, now
     * 26000 gives 25000 < 26000, so it switches; with retries at 4, 4 > 3 also switches.
     */
    private void checkRlka(BooleanHolder woken) {
        byte[] outgoing = null;
        boolean switchToTcp = false;
        boolean notifyBusy = false;
        // Taken once into a local because closeConnections and setLocalId replace the field from
        // other threads.
        Peer socket = udpSocket;
        if (socket != null) {
            long now = SystemClock.elapsedRealtime();
            synchronized (this) {
                boolean wasPending = rlkaPending;
                if (wasPending && (rlkaRetries > 3 || lastUdpRecvMs + rlkaWindowMs < now)) {
                    rlkaPending = false;
                    LogKt.logWarning("Relay is unreliable, switching to TCP mode");
                    // onReconnect is skipped once the stop token is set. onTimeout is still
                    // reported for every give-up.
                    switchToTcp = callbacks != null && !woken.isEnabled();
                    notifyBusy = true;
                    rlkaPacket = null;
                    startSnkaTimer(true, "unreliable relay");
                } else {
                    outgoing = rlkaPacket;
                    if (outgoing != null) {
                        ConnectionQuality pingStats = this.pingStats;
                        // An earlier rlka that got no answer is reported to pingStats as a delay
                        // of -1.
                        if (pingStats != null && wasPending) {
                            pingStats.onSendDelay(-1);
                        }
                        // rlkaPending still holds its value from before this send here. A retry
                        // adds one to the counter, and a fresh send resets it to 0.
                        if (rlkaPending) {
                            rlkaRetries++;
                            LogKt.logWarning("Retrying rlka #" + rlkaRetries);
                        } else {
                            rlkaRetries = 0;
                            LogKt.logVerbose("Sending rlka");
                        }
                        lastRlkaSentMs = now;
                        cancelRlkaTimer();
                        // Fixed 5000 ms retry. A matching reply makes runUdpLoop call
                        // resetRlkaTimer(false), which cancels this timer and waits the normal
                        // rlkaIntervalMs instead.
                        rlkaTimerId = TimerManager.getInstance().scheduleTask(
                                5000, 0, rlkaTimer, "rlka");
                        rlkaPending = true;
                    }
                }
            }
            // The socket write and the callbacks below run after the monitor is released, so other
            // threads can take the lock during I/O.
            if (outgoing != null) {
                TimerManager.getInstance().setStatus("rlka");
                socket.write(outgoing, 0, outgoing.length);
                TimerManager.getInstance().setUserName("rlka");
            }
        }
        if (switchToTcp) {
            SessionListener cb = callbacks;
            if (cb != null) {
                cb.onReconnect();
            }
        }
        if (notifyBusy) {
            SessionListener cb = callbacks;
            if (cb != null) {
                cb.onTimeout();
            }
        }
    }

    /**
     * Runs from the snka wrapper (only when its id is current) and from startSnkaTimer. When the
     * stop token is unset, it cancels any failure timer. When there is both a packet and a pipe,
     * scheduleSnkaFail(0) sets a deadline at least 20000 ms away, which a type-3 reply in
     * processMessage cancels. If the token is set, nothing is sent.
     */
    private void sendSnka(BooleanHolder woken, long timerId) {
        byte[] outgoing = null;
        Transport pipe = tcpPipe;
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            boolean bail = false;
            if (woken != null) {
                if (woken.isEnabled()) {
                    bail = true;
                }
            }
            if (!bail) {
                outgoing = snkaPacket;
                cancelSnkaTimer();
                if (outgoing != null && pipe != null) {
                    lastSnkaSentMs = now;
                    scheduleSnkaFail(0);
                }
            }
        }
        if (outgoing != null) {
            if (pipe != null) {
                lastSnkaSentMs = now;
                TimerManager.getInstance().setStatus("snka");
                LogKt.logVerbose("Sending snka #" + timerId);
                pipe.write(outgoing, 0, outgoing.length);
                TimerManager.getInstance().setUserName("snka");
            } else {
                LogKt.logWarning("No tcp pipe, cannot send snka");
            }
        }
        // onClose is called on every run, even when the send was skipped because of the stop
        // token, a missing packet or a missing pipe.
        SessionListener cb = callbacks;
        if (cb != null) {
            cb.onClose();
        }
    }

    /**
     * Looks up the VoiceSender whose name equals the packet's call id. It removes and returns that
     * sender only if its title equals the request id, ignoring case. Returns null if either id is
     * missing, the lists are gone, or nothing matches.
     */
    private VoiceSender removePendingSend(PacketHolder incoming) {
        VoiceSender matched = null;
        ProtocolParser packet = incoming.getPacket();
        String callId = packet.getCallId();
        String reqId = packet.getRequestId();
        if (callId != null && reqId != null) {
            ObjectArrayList pending = pendingSends;
            if (pending != null) {
                synchronized (pending) {
                    // The search result is only a candidate slot, so both the bounds and an exact
                    // compare are checked before it is used.
                    int idx = pending.binarySearch(NamedEntry.comparator, callId);
                    if (idx >= 0 && idx < pending.size()) {
                        VoiceSender candidate = (VoiceSender) pending.get(idx);
                        if (NamedEntry.comparator.compare(callId, candidate) == 0) {
                            String senderReqId = candidate.title;
                            if (senderReqId != null && senderReqId.equalsIgnoreCase(reqId)) {
                                matched = candidate;
                            }
                            if (matched != null) {
                                pending.remove(idx);
                            }
                        }
                    }
                }
            }
        }
        return matched;
    }

    /**
     * Handles every parsed message held by one PacketHolder, choosing by type. A labelled continue
     * jumps to the discardParsed condition, so it skips just the current message and moves to the
     * next one. holder.isFromPacket() marks TCP arrivals, as the log text shows, and its absence
     * marks UDP.
     */
    private void processMessage(PacketHolder holder, BooleanHolder woken) {
        ProtocolParser packet = holder.getPacket();
        messages:
        do {
            // Incomplete or failed messages are passed over with no action and no callback.
            if (packet.isComplete() && !packet.isFailed()) {
                int type = packet.getType();
                // Type 0 is a command with a JSON body. When parsing fails for any reason,
                // including an empty body, json stays null.
                if (type == 0) {
                    String body = packet.getBodyString();
                    JSONObject json = null;
                    try {
                        if (StringUtils.isEmpty(body)) {
                            throw new JSONException("empty string");
                        }
                        json = new JSONObject(body);
                    } catch (Throwable ignored) { }
                    // Done before the checks below, so a command that answers a pending send takes
                    // that sender out of pendingSends at once.
                    VoiceSender toFinish = removePendingSend(holder);
                    // Unknown-contact filter. It applies only to UDP arrivals whose sender host
                    // equals localId and that answer no pending send. A command with no session,
                    // from an id not in recentSenders, is dropped unless callbacks.handlePacket
                    // accepts it.
                    if (!holder.isFromPacket()
                            && ServerAddress.getHostComparator().compare(
                            holder.getLastResult(), localId) == 0
                            && toFinish == null) {
                        NamedEntry session = null;
                        String callId = packet.getCallId();
                        if (callId != null) {
                            ObjectArrayList sess = sessions;
                            if (sess != null) {
                                synchronized (sess) {
                                    int idx = sess.binarySearch(NamedEntry.comparator, callId);
                                    if (idx >= 0 && idx < sess.size()) {
                                        NamedEntry candidate = (ExpiringBatch) sess.get(idx);
                                        if (callId.compareTo(candidate.name) == 0) {
                                            session = candidate;
                                        }
                                    }
                                }
                            }
                        }
                        if (session == null && !isRecentSender(packet.getCallId())) {
                            if (!callbacks.handlePacket(packet, json)) {
                                LogKt.logWarning("Skipping command from unknown contact ["
                                        + packet.getUsername() + "] received via UDP"
                                        + " from relay\n"
                                        + packet.getHeaderText());
                                if (lastSkipLogMs <= SystemClock.elapsedRealtime()) {
                                    lastSkipLogMs = SystemClock.elapsedRealtime() + 300000;
                                }
                                continue;
                            }
                        }
                    }
                    // A malformed command is skipped: it gets no reply address, confirmation or
                    // delivery. A pending send it answers is still finished.
                    if (json == null) {
                        LogKt.logWarning("Skipping malformed command from contact ["
                                + packet.getUsername() + "] received via "
                                + (holder.isFromPacket() ? "TCP\n" : "UDP\n")
                                + packet.getHeaderText());
                        if (lastSkipLogMs <= SystemClock.elapsedRealtime()) {
                            lastSkipLogMs = SystemClock.elapsedRealtime() + 300000;
                        }
                        if (toFinish != null) {
                            toFinish.finish();
                        }
                        continue;
                    }
                    // Chooses the reply address. Username only: ask createResponse. Neither
                    // username nor route: null. Both: parse the route. A TCP arrival whose
                    // username callbacks supports gets null. A valid route below priority 15 is
                    // raised to 30. A route at 15–29 or above 30 is replaced by createResponse's
                    // answer only if that answer has priority 30. An invalid route falls back to
                    // createResponse. Example: priority 10 becomes 30; priority 20 stays unless
                    // the callback returns priority 30.
                    String username = packet.getUsername();
                    String addrStr = packet.getRoute();
                    ServerAddress replyAddress = null;
                    if (username == null || addrStr == null) {
                        if (username != null) {
                            replyAddress = callbacks.createResponse(packet, json);
                        }
                    } else {
                        ServerAddress addr = new ServerAddress(addrStr);
                        SessionListener supportCheck;
                        if (holder.isFromPacket() && (supportCheck = callbacks) != null
                                && supportCheck.isSupported(username)) {
                            replyAddress = null;
                        } else if (addr.isValid()) {
                            int priority = addr.getPriority();
                            if (priority < 15) {
                                addr.setPriority(30);
                            } else if (priority != 30) {
                                SessionListener cb = callbacks;
                                if (cb != null) {
                                    ServerAddress reply = cb.createResponse(packet, json);
                                    if (reply != null && reply.getPriority() == 30) {
                                        addr = reply;
                                    }
                                }
                            }
                            replyAddress = addr;
                        } else {
                            SessionListener cb = callbacks;
                            if (cb != null) {
                                replyAddress = cb.createResponse(packet, json);
                            }
                        }
                    }
                    // Stored on the holder, so the confirm step and delivery below read the same
                    // value through getPending.
                    holder.setPending(replyAddress);
                    ProtocolParser currentPkt = holder.getPacket();
                    // UDP commands get a confirmation while running. The target is the pending
                    // reply address if valid, otherwise the sender's address if valid. If the
                    // sender host equals callbacks.getPending(), the confirm goes over the TCP
                    // pipe with the target embedded. Otherwise a new UDP transport on serverSocket
                    // aims it straight at the target with no embedded address.
                    if (!holder.isFromPacket() && !woken.isEnabled()) {
                        String cid = currentPkt.getCallId();
                        String rid = currentPkt.getRequestId();
                        if (cid != null && rid != null) {
                            ServerAddress replyTo = holder.getPending();
                            if (replyTo == null || !replyTo.isValid()) {
                                replyTo = holder.getLastResult();
                                if (replyTo != null && !replyTo.isValid()) {
                                    replyTo = null;
                                }
                            }
                            if (replyTo != null) {
                                ServerAddress sender = holder.getLastResult();
                                ServerAddress ownAddr = callbacks.getPending();
                                if (ServerAddress.getHostComparator().compare(sender, ownAddr) == 0) {
                                    Transport pipe = tcpPipe;
                                    if (pipe != null) {
                                        byte[] confirm = PacketBuilder.buildConfirmPacket(cid, rid, replyTo);
                                        pipe.write(confirm, 0, confirm.length);
                                    }
                                } else {
                                    Peer sock = serverSocket;
                                    if (sock != null) {
                                        byte[] confirm = PacketBuilder.buildConfirmPacket(cid, rid, null);
                                        UdpSocketTransport tx = new UdpSocketTransport(sock);
                                        tx.enqueue(replyTo);
                                        tx.write(confirm, 0, confirm.length);
                                    }
                                }
                            }
                        }
                    }
                    // The matched pending send is finished only after the confirmation has been
                    // written.
                    if (toFinish != null) {
                        toFinish.finish();
                    }
                    // Repeats are dropped here, after the confirm, so a duplicate is confirmed
                    // again but never delivered twice. Messages with an empty request id skip this
                    // check.
                    currentPkt = holder.getPacket();
                    String cid = currentPkt.getCallId();
                    if (cid != null) {
                        String rid = currentPkt.getRequestId();
                        if (!StringUtils.isEmpty(rid)) {
                            ObjectArrayList seen = seenMessages;
                            if (seen != null) {
                                synchronized (seen) {
                                    for (int j = 0; j < seen.size(); j++) {
                                        if (((CachedAddress) seen.get(j)).matches(cid, rid)) {
                                            // Already handled this message
                                            continue messages;
                                        }
                                    }
                                    seen.add(new CachedAddress(cid, rid));
                                }
                            }
                        }
                        // An existing session is touched and gets the holder queued. Otherwise,
                        // unless the id is a recent sender, callbacks.onPacket is given a new
                        // UdpConnection. It targets the reply address, plus the sender address
                        // when that is valid and differs from both the target and localId, with
                        // one retry. The connection is null when there is no valid target.
                        ObjectArrayList sess = sessions;
                        if (sess != null) {
                            ExpiringBatch session = null;
                            synchronized (sess) {
                                int idx = sess.binarySearch(NamedEntry.comparator, cid);
                                if (idx >= 0 && idx < sess.size()) {
                                    ExpiringBatch candidate = (ExpiringBatch) sess.get(idx);
                                    if (cid.compareTo(candidate.name) == 0) {
                                        session = candidate;
                                    }
                                }
                            }
                            if (session != null) {
                                session.touch();
                                session.enqueue(holder);
                            } else if (callbacks != null && !isRecentSender(cid)) {
                                UdpConnection response = null;
                                ServerAddress target = holder.getPending();
                                if (target != null && target.isValid()) {
                                    ServerAddress sender = holder.getLastResult();
                                    ServerAddress[] dests;
                                    if (sender != null && sender.isValid()
                                            && !sender.matches(target)
                                            && !sender.matches(localId)) {
                                        dests = new ServerAddress[]{target, sender};
                                    } else {
                                        dests = new ServerAddress[]{target};
                                    }
                                    UdpConnection udp = new UdpConnection();
                                    udp.connectWithSession(dests, cid);
                                    udp.getRemoteAddress();
                                    udp.setRetryCount(1);
                                    response = udp;
                                }
                                callbacks.onPacket(holder.isFromPacket(), response, holder.getPacket(), json);
                            }
                        }
                    }
                } else if (type == 1) {
                    SessionListener cb = callbacks;
                    if (cb != null && !woken.isEnabled()) {
                        ProtocolParser pkt = holder.getPacket();
                        cb.onData(pkt.getMessageId(), pkt.getPacketId(), holder.getBytes());
                    }
                } else if (type == 2) {
                    VoiceSender sender = removePendingSend(holder);
                    if (sender != null) {
                        sender.finish();
                    }
                } else if (type == 3) {
                    LogKt.logVerbose("Receiving tcp snka");
                    long now = SystemClock.elapsedRealtime();
                    lastTcpActivityMs = now;
                    ConnectionQuality cq = pingStats;
                    if (cq != null) {
                        cq.onRoundTrip((int) (now - lastSnkaSentMs));
                    }
                    cancelSnkaTimer();
                } else if (type == 4) {
                    LogKt.logVerbose("Contact list has changed");
                    if (contactListEnabled) {
                        SessionListener cb = callbacks;
                        if (cb != null) {
                            cb.onDisconnect();
                        }
                    }
                } else if (type == 5) {
                    LogKt.logVerbose("Sn testing connect (clka)");
                    startSnkaTimer(true, "sn testing connect");
                }
            }
        } while (packet.discardParsed());
    }

    /**
     * Marks UDP as alive now and clears the pending and retry state. It then either sends an rlka
     * at once (send true) or schedules one after rlkaIntervalMs. It does neither when there is no
     * rlka packet, no udpSocket, or callbacks reports busy. The immediate send runs outside the
     * monitor, as checkRlka takes it itself.
     */
    private void resetRlkaTimer(boolean send) {
        Wrapper<BooleanHolder> timer = rlkaTimer;
        if (timer != null) {
            boolean skip = false;
            boolean sendNow = false;
            synchronized (this) {
                cancelRlkaTimer();
                lastUdpRecvMs = SystemClock.elapsedRealtime();
                rlkaPending = false;
                rlkaRetries = 0;
                if (rlkaPacket == null || udpSocket == null) {
                    skip = true;
                }
                if (!skip) {
                    SessionListener cb = callbacks;
                    skip = cb != null && cb.isBusy();
                }
                if (!skip) {
                    if (send) {
                        sendNow = true;
                    } else {
                        rlkaTimerId = TimerManager.getInstance().scheduleTask(
                                rlkaIntervalMs, 0, timer, "rlka");
                    }
                }
            }
            if (sendNow) {
                // The wrapper's value is the stop token from start, which checkRlka reads as its
                // stop flag.
                checkRlka(timer.getValue());
            }
        }
    }

    /**
     * A delay below 1 means the 20000 ms default. The deadline only moves later. An already armed
     * failure timer keeps its firing time; when it fires early, handleSnkaFail reschedules for the
     * remainder. Example: now 1000, old deadline 15000, delay 20000 sets the deadline to 21000.
     * The timer still fires at 15000, and since 15100 < 21000 it is re-armed for 6000 ms.
     */
    private void scheduleSnkaFail(long delayMs) {
        Wrapper<BooleanHolder> timer = snkaFailTimer;
        if (timer != null) {
            synchronized (this) {
                if (delayMs < 1) {
                    delayMs = 20000;
                }
                long now = SystemClock.elapsedRealtime();
                if (snkaDeadlineMs < now + delayMs) {
                    snkaDeadlineMs = now + delayMs;
                }
                if (snkaFailTimerId == 0) {
                    cancelSnkaTimer();
                    snkaFailTimerId = TimerManager.getInstance().scheduleTask(
                            snkaDeadlineMs - now, 0, timer, "snka fail");
                }
            }
        }
    }

    /**
     * Replaces the periodic snka timer. The delay is snkaOverrideMs when it lies in
     * 1..snkaIntervalMs, otherwise the interval. Example with interval 60000: override 0 or 90000
     * gives 60000, and 20000 gives 20000. When not sending at once, it also cancels the failure
     * timer and counts now as TCP activity. With immediateSend, one snka goes out right away
     * carrying the new timer id, or 0 if there is no packet.
     */
    private void startSnkaTimer(boolean immediateSend, String reason) {
        Wrapper<BooleanHolder> ref = snkaTimer;
        if (ref != null) {
            long thisId = 0;
            synchronized (this) {
                // While the pipe is marked unresponsive, no timer is started and nothing is sent,
                // until setTcpPipe installs a new pipe.
                if (tcpUnresponsive) {
                    return;
                }
            }
            synchronized (this) {
                boolean wasActive = snkaTimerId != 0;
                stopSnkaTimer(reason);
                if (!immediateSend) {
                    cancelSnkaTimer();
                    lastTcpActivityMs = SystemClock.elapsedRealtime();
                }
                if (snkaPacket != null) {
                    long delay = snkaOverrideMs;
                    if (delay < 1 || delay > snkaIntervalMs) {
                        delay = snkaIntervalMs;
                    }
                    thisId = TimerManager.getInstance().scheduleCall(delay, ref, "snka");
                    snkaTimerId = thisId;
                    LogKt.logVerbose((wasActive ? "Restarting snka timer #" : "Starting snka timer #")
                            + thisId + " " + delay + " ms (" + reason + ")");
                }
            }
            if (immediateSend) {
                sendSnka(ref.getValue(), thisId);
            }
        }
    }

    public static void setDefaultPort(int port) {
        defaultPort = port;
    }

    /**
     * Opens the UDP server socket for serverPort and starts the accept thread. The socket is
     * stored even when it isn't ready; runUdpLoop then returns at once, and createTransfer and
     * queueSend don't use it. Port and address are read back from the socket, and keepAlive pauses
     * it at once.
     */
    private void startListening() {
        final BooleanHolder token = new BooleanHolder(false);
        listenToken = token;
        UdpSocketTransport sock = new UdpSocketTransport();
        sock.isAvailable(serverPort);
        if (!sock.isReady()) {
            LogKt.logWarning("Can't create server socket (" + sock.getName() + ")");
        }
        synchronized (this) {
            serverSocket = sock;
            if (keepAlive) {
                serverSocket.setPaused(true);
            }
            listenPort = serverSocket.getCount();
            serverAddress = serverSocket.peek();
            LogKt.logVerbose("Listening on port " + listenPort);
            acceptThread = new BackgroundTask("Server accepting thread") {
                @Override
                public void doWork() {
                    RelayServer.runUdpLoop(RelayServer.this, token);
                }
            };
            acceptThread.start();
        }
    }

    /**
     * Every caller holds the instance monitor. Zeroing the id also makes any late firing of the
     * old timer fail the wrapper's id check.
     */
    private void cancelRlkaTimer() {
        if (rlkaTimerId != 0) {
            TimerManager.getInstance().isPending(rlkaTimerId);
            rlkaTimerId = 0;
        }
    }

    /**
     * Body of the accept thread. It reads frames and handles short frames (under 21 bytes) itself:
     * a byte-for-byte match with rlkaPacket is an rlka reply, and an "AL " notice from a contact
     * list is the other. Every other frame goes to incomingQueue. Null reads are counted: five
     * within 1000 ms of the first declare the socket dead. Example: nulls at 0, 100, 200, 300, 400
     * ms die on the fifth; nulls 600 ms apart reset the count at 1200.
     */
    static void runUdpLoop(RelayServer self, BooleanHolder woken) {
        Peer sock = self.serverSocket;
        ObjectArrayList queue = self.incomingQueue;
        if (sock != null && queue != null && sock.isReady() && self.listenPort >= 0) {
            long deadline = 0;
            int retries = 0;
            do {
                AudioFrame frame = sock.read();
                // Frames with an invalid range are dropped
                boolean consumed = true;
                if (frame != null) {
                    TimerManager.getInstance().setStatus("udp loop");
                    byte[] data = frame.getData();
                    int offset = frame.getOffset();
                    int len = frame.getLength();
                    if (offset >= 0 && len >= 0 && offset + len <= data.length) {
                        // Short frames may be relay keep-alive replies or notifications
                        if (21 > len) {
                            byte haze = len > 0 ? data[offset + (len - 1)] : 0;
                            boolean match = false;
                            byte[] expected = self.rlkaPacket;
                            // Only a frame exactly as long as rlkaPacket can match, and then every
                            // byte must agree.
                            if (expected != null && len == expected.length) {
                                match = true;
                                int i = 0;
                                while (true) {
                                    if (i >= len) {
                                        break;
                                    }
                                    if (data[i + offset] != expected[i + 0]) {
                                        match = false;
                                        break;
                                    }
                                    i++;
                                }
                                if (match) {
                                    LogKt.logVerbose("Receiving rlka");
                                    long now = SystemClock.elapsedRealtime();
                                    self.lastUdpRecvMs = now;
                                    ConnectionQuality cq = self.pingStats;
                                    if (cq != null) {
                                        cq.onSendDelay((int) (now - self.lastRlkaSentMs));
                                    }
                                    // A reply ends the retry cycle and schedules the next rlka
                                    // after the normal interval.
                                    self.resetRlkaTimer(false);
                                    // The first reply while not TCP-only clears switchingToUdp, so
                                    // queueSend mode 0 stops adding TCP.
                                    if (self.switchingToUdp && !self.tcpOnly) {
                                        self.switchingToUdp = false;
                                        LogKt.logVerbose("Relay is reliable, switching to UDP mode");
                                    }
                                }
                            }
                            if (!match) {
                                // "AL " announces a contact list change
                                if (self.contactListEnabled && len >= 3
                                        && data[offset] == 65 && data[offset + 1] == 76
                                        && data[offset + 2] == 32) {
                                    LogKt.logVerbose("Contact list has changed");
                                    SessionListener cb = self.callbacks;
                                    if (cb != null) {
                                        cb.onDisconnect();
                                    }
                                } else {
                                    consumed = false;
                                }
                            }
                        } else {
                            consumed = false;
                        }
                    }
                    // Frames are queued unparsed and wrapped later by the processing thread. The
                    // signal wakes it early from its wait.
                    if (!consumed) {
                        synchronized (queue) {
                            queue.add(new PacketHolder(frame));
                        }
                        self.wakeSignal.setAndSignal();
                    }
                    TimerManager.getInstance().setUserName("udp loop");
                } else {
                    retries++;
                    long now = SystemClock.elapsedRealtime();
                    // The first null read only records when the run of failures began.
                    if (deadline <= 0) {
                        deadline = now;
                        continue;
                    }
                    if (deadline + 1000 >= now) {
                        if (retries > 4) {
                            // The socket counts as dead: rlka stops, an immediate snka is sent,
                            // the link is marked TCP-only and onReady is reported. The thread then
                            // exits.
                            LogKt.logWarning("UDP socket died");
                            synchronized (self) {
                                self.cancelRlkaTimer();
                                self.rlkaPacket = null;
                            }
                            self.startSnkaTimer(true, "udp died");
                            self.tcpOnly = true;
                            SessionListener cb = self.callbacks;
                            if (cb != null) {
                                cb.onReady();
                            }
                            return;
                        }
                        continue;
                    }
                }
                // Any frame, or a null read more than 1000 ms after the first, starts a new
                // failure run.
                deadline = 0;
                retries = 0;
            } while (!woken.isEnabled() && self.serverSocket != null);
        }
    }

    private void cancelSnkaTimer() {
        if (snkaFailTimerId != 0) {
            TimerManager.getInstance().isPending(snkaFailTimerId);
            snkaFailTimerId = 0;
        }
    }

    /**
     * Cancels the periodic snka timer; the failure timer is separate and handled by
     * cancelSnkaTimer.
     */
    private void stopSnkaTimer(String reason) {
        if (snkaTimerId != 0) {
            LogKt.logVerbose("Stopping snka #" + snkaTimerId + " (" + reason + ")");
            TimerManager.getInstance().isPending(snkaTimerId);
            snkaTimerId = 0;
        }
    }

    /**
     * Waits at most 10000 ms, so a thread stuck in I/O may still be running when this returns.
     */
    private static void joinThread(BackgroundTask t) {
        if (t != null) {
            t.join(10000);
        }
    }

    /**
     * The listen token is set first and the sockets are closed so a blocked read can return; only
     * then is the accept thread joined. Both callers, setTcpOnly and stop, hold the instance
     * monitor.
     */
    private void closeConnections() {
        BooleanHolder token = listenToken;
        if (token != null) {
            token.setEnabled(true);
        }
        Peer sock = serverSocket;
        if (sock != null) {
            sock.close();
            serverSocket = null;
        }
        sock = udpSocket;
        if (sock != null) {
            sock.close();
            udpSocket = null;
        }
        localId = null;
        joinThread(acceptThread);
        acceptThread = null;
    }

    /**
     * Runs from the failure timer. The id is cleared first, so scheduleSnkaFail may arm a new one.
     * The deadline counts as reached within 100 ms of it. Example: deadline 21000, firing at 20950
     * gives 21050 >= 21000, so it has expired. On expiry it resets the activity times, clears
     * rlkaPending, stops the periodic snka and reports onStop unless stopped. Otherwise it waits
     * out the rest.
     */
    static void handleSnkaFail(RelayServer self, BooleanHolder woken) {
        long now = SystemClock.elapsedRealtime();
        boolean timedOut = false;
        synchronized (self) {
            self.snkaFailTimerId = 0;
            long deadline = self.snkaDeadlineMs;
            boolean expired = now + 100 >= deadline;
            if (expired) {
                LogKt.logWarning("Supernode is unresponsive");
                self.lastUdpRecvMs = now;
                self.lastTcpActivityMs = now;
                self.rlkaPending = false;
                self.stopSnkaTimer("snka timed out");
                if (self.callbacks != null && !woken.isEnabled()) {
                    timedOut = true;
                }
            } else {
                self.scheduleSnkaFail(deadline - now);
            }
        }
        if (timedOut) {
            SessionListener cb = self.callbacks;
            if (cb != null) {
                cb.onStop();
            }
        }
    }

    /**
     * Body of the processing thread, and the only consumer of incomingQueue. Each pass waits for a
     * signal, for up to 30 s when no sends are pending or 1 s otherwise, so chunked sends move
     * forward at least once a second. Then it handles all queued messages and steps every pending
     * send. It expires idle sessions, and once more than 5000 ms have passed it prunes
     * seenMessages.
     */
    static void runProcessLoop(RelayServer self, BooleanHolder woken) {
        long lastCheckMs = SystemClock.elapsedRealtime();
        self.lastSnkaSentMs = lastCheckMs;
        self.lastRlkaSentMs = lastCheckMs;
        self.lastTcpActivityMs = lastCheckMs;
        self.lastUdpRecvMs = lastCheckMs;
        ObjectArrayList incoming = self.incomingQueue;
        ObjectArrayList sends = self.pendingSends;
        ObjectArrayList active = self.sessions;
        ObjectArrayList seen = self.seenMessages;

        if (incoming != null && sends != null && active != null && seen != null) {
            do {
                synchronized (self.wakeSignal) {
                    if (!self.wakeSignal.isSignaled()) {
                        long waitMs = sends.empty() ? 30000L : 1000L;
                        try {
                            self.wakeSignal.wait(waitMs);
                        } catch (Throwable ignored) { }
                    }
                    // The flag is cleared while the monitor is still held, so a signal sent during
                    // the pass below will stop the next wait.
                    self.wakeSignal.clearSync();
                }

                if (woken.isEnabled()) {
                    return;
                }

                do {
                    PacketHolder msg;
                    synchronized (incoming) {
                        if (incoming.size() <= 0) {
                            break;
                        }
                        // Only the removal is locked, so the reader threads can keep queuing while
                        // processMessage runs.
                        msg = (PacketHolder) incoming.get(0);
                        incoming.remove(0);
                    }
                    self.processMessage(msg, woken);
                } while (!woken.isEnabled());

                int i = 0;
                do {
                    VoiceSender sender;
                    boolean remove;
                    boolean finish;
                    synchronized (sends) {
                        if (i >= sends.size()) {
                            break;
                        }
                        sender = (VoiceSender) sends.get(i);
                        // A sender reporting isReadyToSend is removed and its listener gets
                        // onError(3). A finished one is removed quietly. Any other gets
                        // sendNextChunk. The index moves forward only when nothing was removed.
                        remove = sender.isReadyToSend();
                        finish = !remove && sender.isFinished();
                        if (remove || finish) {
                            sends.remove(i);
                        }
                    }
                    if (remove) {
                        VoiceListener l = sender.listener;
                        if (l != null) {
                            l.onError(3);
                        }
                    } else if (!finish) {
                        sender.sendNextChunk();
                        i++;
                    }
                } while (!woken.isEnabled());

                i = 0;
                do {
                    ExpiringBatch entry;
                    boolean expired;
                    synchronized (active) {
                        if (i >= active.size()) {
                            break;
                        }
                        entry = (ExpiringBatch) active.get(i);
                        // Expired sessions are removed and their listener gets onProgress(3);
                        // entries created by queueSend have no listener.
                        expired = entry.isExpired();
                        if (expired) {
                            active.remove(i);
                        }
                    }
                    if (expired) {
                        VoiceListener l = entry.listener;
                        if (l != null) {
                            l.onProgress(3);
                        }
                    } else {
                        i++;
                    }
                } while (!woken.isEnabled());

                long nowMs = SystemClock.elapsedRealtime();
                if (nowMs - lastCheckMs > 5000) {
                    synchronized (seen) {
                        int j = 0;
                        while (j < seen.size()) {
                            if (((CachedAddress) seen.get(j)).isExpired()) {
                                seen.remove(j);
                            } else {
                                j++;
                            }
                        }
                        lastCheckMs = nowMs;
                    }
                }
            } while (!woken.isEnabled());
        }
    }

    /**
     * Body of the pipe thread. One parser is reused for each read, so every complete message is
     * copied before it is queued. The loop ends when setTcpPipe nulls tcpPipe or the stop token is
     * set. If a read fails while the pipe is still open and the listener isn't active, it marks
     * the pipe unresponsive, stops both keep-alives and reports onStop. Passing self makes this
     * instance the parser's listener, so onEvent runs during reads.
     */
    static void runPipeReader(RelayServer self, BooleanHolder woken) {
        Transport pipe;
        synchronized (self) {
            pipe = self.tcpPipe;
        }
        ObjectArrayList queue = self.incomingQueue;
        if (woken == null || pipe == null || queue == null) {
            return;
        }

        ProtocolParser reusable = new ProtocolParser();
        PacketHolder holder = new PacketHolder(reusable);
        BooleanHolder eof = new BooleanHolder();
        while (true) {
            eof.setEnabled(false);
            boolean ok = ProtocolParser.readFrom(
                    pipe, holder.getPacket(), 0, true, eof, null, self);
            if (!ok || reusable.isFailed()) {
                break;
            }
            do {
                if (reusable.isComplete() && !reusable.isFailed()) {
                    synchronized (queue) {
                        queue.add(new PacketHolder(holder.getPacket().copy()));
                    }
                    self.wakeSignal.setAndSignal();
                }
            } while (reusable.discardParsed());
            if (eof.isEnabled()) {
                TimerManager.getInstance().setUserName("tcp read");
            }
            if (!woken.isEnabled() && self.tcpPipe != null) {
                continue;
            } else {
                return;
            }
        }
        if (!woken.isEnabled() && pipe.isOpen()) {
            SessionListener active = self.callbacks;
            if (active == null || !active.isActive()) {
                LogKt.logWarning("Supernode via tcp pipe is unresponsive ("
                        + pipe.getHost() + ")");
                synchronized (self) {
                    self.cancelRlkaTimer();
                    self.stopSnkaTimer("pipe is unresponsive");
                    self.rlkaPending = false;
                    self.tcpUnresponsive = true;
                }
                SessionListener cb = self.callbacks;
                if (cb != null) {
                    cb.onStop();
                }
            }
        }
        if (eof.isEnabled()) {
            TimerManager.getInstance().setUserName("tcp read");
        }
    }

    /**
     * Linear scan of at most ten ids under the list's own lock; a null id is never recent.
     */
    private boolean isRecentSender(String contact) {
        if (contact != null) {
            synchronized (recentSenders) {
                for (int i = 0; i < recentSenders.size(); i++) {
                    if (contact.compareTo((String) recentSenders.get(i)) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void resetQos() {
        startSnkaTimer(true, "reset qos");
    }

    /**
     * Restarts without sending, which also cancels a pending failure timer and counts as TCP
     * activity.
     */
    public void onMessageBegin() {
        startSnkaTimer(false, "sn testing connect using message begin");
    }

    /**
     * The immediate snka comes before setLocalId, which then sends the first rlka to the new
     * address.
     */
    public void onConnectComplete(ServerAddress localAddr) {
        startSnkaTimer(true, "sn connect complete");
        setLocalId(localAddr);
    }

    public void onPushedKeepAlive() {
        startSnkaTimer(true, "sn pushed keep alive");
    }

    /**
     * The pipe is installed first, so the immediate snka goes over the new pipe.
     */
    public void onReconnectComplete(Transport pipe) {
        setTcpPipe(pipe);
        startSnkaTimer(true, "sn reconnect complete");
    }

    /**
     * Registers a listener for an id while running and wakes the processing thread. An existing
     * entry, for example one queueSend created with no listener, gets the new timeout and a touch.
     * Any traffic it holds is replayed to the listener before the listener is attached. Returns
     * true whether the entry is new or reused; false only when stopped, the id is null or the
     * lists are absent.
     */
    boolean addSession(String usedId, VoiceListener listener, int expirationMs) {
        BooleanHolder token = stopToken;
        if (token != null && !token.isEnabled() && usedId != null) {
            ObjectArrayList active = sessions;
            if (active != null) {
                ExpiringBatch existing;
                int pos;
                synchronized (active) {
                    pos = active.binarySearch(NamedEntry.comparator, usedId);
                    existing = null;
                    if (pos >= 0 && pos < active.size()) {
                        ExpiringBatch tmp = (ExpiringBatch) active.get(pos);
                        if (usedId.compareTo(tmp.name) == 0) {
                            existing = tmp;
                        }
                    }

                    if (existing == null) {
                        existing = new ExpiringBatch(listener, usedId, expirationMs);
                        active.insertAt(existing, pos);
                    } else {
                        existing.setTimeoutMs(expirationMs);
                        existing.touch();
                        ObjectArrayList pending = existing.takePending();
                        if (pending != null) {
                            // Deliver what arrived before the listener was registered
                            for (int j = 0; j < pending.size(); j++) {
                                Object item = pending.get(j);
                                if (item instanceof Notice) {
                                    ((UdpConnection) listener).onAudio((Notice) item);
                                } else if (item instanceof ProtocolParser) {
                                    ((UdpConnection) listener).onMessage((ProtocolParser) item);
                                }
                            }
                            // After the queued items are delivered directly, the listener is
                            // stored for later traffic.
                            existing.listener = listener;
                        } else {
                            existing.listener = listener;
                        }
                    }
                }

                wakeSignal.setAndSignal();
                return true;
            }
        }
        return false;
    }

    /**
     * Points the message at the current TCP pipe, which may be null.
     */
    public void onTransferCancel(OutgoingMessage msg) {
        if (msg != null) {
            msg.setTransport(tcpPipe);
        }
    }

    /**
     * Skipped while a failure timer is armed, so an outstanding snka keeps its deadline.
     */
    public void onTcpReadError() {
        synchronized (this) {
            if (snkaFailTimerId == 0) {
                startSnkaTimer(true, "tcp command read error");
            }
        }
    }

    /**
     * Chooses Wi-Fi or mobile intervals from NetworkConfig, zeroes the activity times and restarts
     * both keep-alives without sending at once. resetRlkaTimer then sets lastUdpRecvMs back to the
     * current time.
     */
    public void reloadTimeouts() {
        NetworkMonitor mon = NetworkMonitor.getInstance();
        boolean wifi = mon.isWifi();
        snkaIntervalMs = wifi ? NetworkConfig.getSnkaWifiMs()
                : NetworkConfig.getSnkaMobileMs();
        rlkaIntervalMs = wifi ? NetworkConfig.getRlkaWifiMs()
                : NetworkConfig.getRlkaMobileMs();
        rlkaWindowMs = wifi ? NetworkConfig.getRlkaWindowWifiMs()
                : NetworkConfig.getRlkaWindowMobileMs();

        LogKt.logVerbose("SNKA: " + snkaIntervalMs + " ms, RLKA: " + rlkaIntervalMs + " ms");

        synchronized (this) {
            lastSnkaSentMs = 0;
            lastTcpActivityMs = 0;
            lastRlkaSentMs = 0;
            lastUdpRecvMs = 0;
        }

        startSnkaTimer(false, "reset timeouts");
        resetRlkaTimer(false);
    }

    /**
     * Queues one send per id while running. It returns false when stopped, when the id or lists
     * are missing, or when a send for the id is already pending. The id is recorded as a recent
     * sender even when the send is then rejected. A session entry with no listener and timeout 0
     * is created, or touched, so replies for the id have a place to be queued.
     */
    boolean queueSend(String usedId, String reqId, ServerAddress[] dests,
                      byte[] payload, VoiceListener listener, int msgType, int mode) {
        BooleanHolder token = stopToken;
        if (token == null || token.isEnabled() || usedId == null) {
            return false;
        }

        ObjectArrayList pending = pendingSends;
        ObjectArrayList active = sessions;
        if (pending != null && active != null) {
            synchronized (recentSenders) {
                // Up to ten ids are kept. A full list shifts everything down one place and puts
                // the new id last, so the oldest is dropped.
                if (recentSenders.size() < 10) {
                    recentSenders.add(usedId);
                } else {
                    int last = recentSenders.size() - 1;
                    for (int i = 0; i < last; i++) {
                        recentSenders.set(i, recentSenders.get(i + 1));
                    }
                    recentSenders.set(last, usedId);
                }
            }

            synchronized (pending) {
                int pos = pending.binarySearch(NamedEntry.comparator, usedId);
                if (pos < 0 || pos >= pending.size() || NamedEntry.comparator.compare(usedId, pending.get(pos)) != 0) {
                    VoiceSender sender = new VoiceSender(listener, usedId, reqId);
                    Peer udp = serverSocket;
                    boolean useUdp = true;
                    boolean useTcp = true;

                    // Transport choice. Without destinations only TCP is used. Mode 0 uses UDP,
                    // plus TCP while switching or TCP-only. Mode 1 uses both, 2 UDP only, 3 TCP
                    // only, and any other mode neither.
                    if (dests == null || dests.length == 0) {
                        useUdp = false;
                        useTcp = true;
                    } else {
                        if (mode == 0) {
                            useTcp = switchingToUdp || tcpOnly;
                        } else if (mode == 1) {
                            useTcp = true;
                        } else if (mode == 2) {
                            useTcp = false;
                        } else if (mode == 3) {
                            useUdp = false;
                            useTcp = true;
                        } else {
                            useUdp = false;
                            useTcp = false;
                        }
                    }

                    // The server socket is handed over only when it is ready.
                    Peer udpForSender = (udp != null && udp.isReady()) ? udp : null;
                    sender.prepare(msgType, payload, dests, tcpPipe, udpForSender, useUdp, useTcp);
                    pending.insertAt(sender, pos);
                } else {
                    LogKt.logWarning("Multiple send operations over the same connection");
                    return false;
                }
            }

            synchronized (active) {
                int idx = active.binarySearch(NamedEntry.comparator, usedId);
                if (idx < active.size() && NamedEntry.comparator.compare(usedId, active.get(idx)) == 0) {
                    ((ExpiringBatch) active.get(idx)).touch();
                } else {
                    active.insertAt(new ExpiringBatch(null, usedId, 0), idx);
                }
            }

            wakeSignal.setAndSignal();
            return true;
        }
        return false;
    }

    /**
     * Wraps serverSocket in a transport aimed at the new address; it becomes udpSocket, used for
     * rlka. With no socket or an invalid address, udpSocket becomes null and rlka stops. The first
     * rlka is sent at once.
     */
    public void setLocalId(ServerAddress newId) {
        UdpSocketTransport udp;
        synchronized (this) {
            if (serverSocket != null && newId != null && newId.isValid()) {
                udp = new UdpSocketTransport(serverSocket);
            } else {
                udp = null;
            }
            udpSocket = udp;
            lastRlkaSentMs = 0;
            localId = newId;
        }
        if (udp != null) {
            udp.enqueue(newId);
        }
        resetRlkaTimer(true);
    }

    /**
     * Returns true only when the value will shorten the snka interval. Example with interval
     * 60000: 20000 returns true, while 0 or 90000 return false and the interval stays in use.
     */
    public boolean setSnkaOverride(long ms) {
        snkaOverrideMs = ms;
        return ms > 0 && ms < snkaIntervalMs;
    }

    /**
     * Both directions set switchingToUdp. Leaving TCP-only rebuilds rlkaPacket from the stored
     * cookie, opens a new listener and restarts the timers. Either change ends with an immediate
     * snka.
     */
    public synchronized void setTcpOnly(boolean enabled) {
        if (tcpOnly != enabled) {
            LogKt.logVerbose("setTcpOnly: " + enabled);
            tcpOnly = enabled;
            switchingToUdp = true;
            rlkaPacket = enabled ? null : PacketBuilder.buildRelayPacket(cookie);
            rlkaPending = false;
            if (enabled) {
                // Turning TCP-only on closes the UDP sockets and joins the accept thread while
                // this monitor is held. The supernode's address stays for leaving TCP-only.
                ServerAddress id = localId;
                closeConnections();
                localId = id;
            } else {
                startListening();
                reloadTimeouts();
                // The new socket sends its rlka to the supernode, as at the session's start.
                setLocalId(localId);
            }
            startSnkaTimer(true, "tcp only set to " + enabled);
        }
    }

    /**
     * Ignored before start. The old pipe is closed on its own thread, so this method doesn't wait
     * for the close. Nulling tcpPipe lets the old reader exit, and it is joined for up to 10 s
     * while the monitor is held. A new pipe gets a 36000000 ms (ten-hour) timeout, blocking mode
     * if keepAlive is set, and its own reader thread.
     */
    public void setTcpPipe(Transport pipe) {
        final Transport old;
        synchronized (this) {
            if (processThread == null) {
                return;
            }
            old = tcpPipe;
            if (old != null) {
                new BackgroundTask("Kill pipe thread") {
                    @Override
                    public void doWork() {
                        old.close();
                    }
                }.start();
            }
            tcpPipe = null;
            tcpUnresponsive = false;
            joinThread(pipeThread);
            pipeThread = null;

            if (pipe != null) {
                tcpPipe = pipe;
                pipe.setTimeout(36000000);
                if (keepAlive) {
                    tcpPipe.setBlocking(true);
                }
                pipeThread = new BackgroundTask("Server pipe thread") {
                    @Override
                    public void doWork() {
                        RelayServer.runPipeReader(RelayServer.this, RelayServer.this.stopToken);
                    }
                };
                pipeThread.start();
            }
        }
    }

    /**
     * true only cancels the rlka timer. false sends an rlka and an snka at once and restarts both
     * timers.
     */
    public void setAwake(boolean active) {
        if (active) {
            synchronized (this) {
                cancelRlkaTimer();
            }
        } else {
            resetRlkaTimer(true);
            startSnkaTimer(true, "wake");
        }
    }

    /**
     * Does nothing while a processing thread exists. The timer wrappers are built after
     * reloadTimeouts, so on a first start that call schedules nothing. The wrappers share the new
     * stop token and act only on current ids. The process thread is started last, after the lists
     * and packets exist, because runProcessLoop returns at once if any list is null.
     */
    public synchronized void start(String userId, String contacts, SessionListener cb,
                                   ConnectionQuality minfo, int port, boolean turn,
                                   String key, String ip, boolean pause) {
        if (processThread != null) {
            return;
        }

        LogKt.logVerbose("Server.start tcpOnly: " + turn);
        contactListEnabled = !StringUtils.isEmpty(contacts);
        tcpOnly = turn;
        cookie = key;
        serverPort = port;
        switchingToUdp = true;
        callbacks = cb;
        pingStats = minfo;
        relayHost = ip;
        keepAlive = pause;
        snkaOverrideMs = 0;
        reloadTimeouts();
        final BooleanHolder token = new BooleanHolder(false);
        stopToken = token;
        rlkaPending = false;

        snkaTimer = new Wrapper<BooleanHolder>(token) {
            @Override
            public void onTimer(long id) {
                if (id == snkaTimerId) {
                    sendSnka(getValue(), id);
                }
            }
        };
        snkaFailTimer = new Wrapper<BooleanHolder>(token) {
            @Override
            public void onTimer(long id) {
                if (id == snkaFailTimerId) {
                    handleSnkaFail(RelayServer.this, getValue());
                }
            }
        };
        rlkaTimer = new Wrapper<BooleanHolder>(token) {
            @Override
            public void onTimer(long id) {
                if (id == rlkaTimerId) {
                    checkRlka(getValue());
                }
            }
        };

        pendingSends = new ButtonList();
        sessions = new ButtonList();
        incomingQueue = new ButtonList();
        seenMessages = new ButtonList();

        if (!turn) {
            startListening();
        }

        processThread = new BackgroundTask("Server processing thread") {
            @Override
            public void doWork() {
                RelayServer.runProcessLoop(RelayServer.this, token);
            }
        };

        snkaPacket = PacketBuilder.buildKeepAlivePacket(userId, contacts);
        if (!tcpOnly) {
            rlkaPacket = PacketBuilder.buildRelayPacket(key);
        }

        processThread.start();
    }

    /**
     * The token is set and the signal sent before taking the monitor. That way the processing loop
     * and timer wrappers see the stop at once, and the loop wakes from its wait so the joins below
     * can finish. After stop, all four lists are empty and every timer id is zero.
     */
    public void stop() {
        BooleanHolder token = stopToken;
        if (token != null) {
            token.setEnabled(true);
        }

        relayHost = "";
        wakeSignal.setAndSignal();

        synchronized (this) {
            if (processThread == null) {
                return;
            }

            closeConnections();

            Transport pipe = tcpPipe;
            if (pipe != null) {
                pipe.close();
                tcpPipe = null;
            }

            joinThread(pipeThread);
            joinThread(processThread);
            wakeSignal.clearSync();
            pipeThread = null;
            processThread = null;

            ObjectArrayList p = pendingSends;
            if (p != null) {
                synchronized (p) { p.reset(); }
            }
            p = sessions;
            if (p != null) {
                synchronized (p) { p.reset(); }
            }
            p = incomingQueue;
            if (p != null) {
                synchronized (p) { p.reset(); }
            }
            p = seenMessages;
            if (p != null) {
                synchronized (p) { p.reset(); }
            }

            listenPort = -1;
            serverAddress = null;
            contactListEnabled = false;

            stopSnkaTimer("stop server");
            cancelSnkaTimer();
            cancelRlkaTimer();
        }
    }

    /**
     * Called as the parser's listener. When a failure deadline is armed and now + 20000 is at
     * least 100 ms past it, the deadline moves to now + 20000. Example: deadline 21000, now 5000
     * gives 25000 >= 21100, so the deadline becomes 25000.
     */
    @Override
    public void onEvent() {
        long deadline = snkaDeadlineMs;
        if (deadline != 0) {
            long estimate = SystemClock.elapsedRealtime() + 20000;
            if (estimate >= deadline + 100) {
                snkaDeadlineMs = estimate;
            }
        }
    }

    /**
     * Removes the id from both lists. It returns true whenever the lists exist, even if nothing
     * was removed.
     */
    boolean removeSession(String usedId) {
        if (usedId != null) {
            ObjectArrayList pending = pendingSends;
            ObjectArrayList active = sessions;
            if (pending != null && active != null) {
                synchronized (pending) {
                    int pos = pending.binarySearch(NamedEntry.comparator, usedId);
                    if (pos < pending.size() && NamedEntry.comparator.compare(usedId, pending.get(pos)) == 0) {
                        pending.remove(pos);
                    }
                }
                synchronized (active) {
                    int pos = active.binarySearch(NamedEntry.comparator, usedId);
                    if (pos < active.size() && NamedEntry.comparator.compare(usedId, active.get(pos)) == 0) {
                        active.remove(pos);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The tcpOnly parameter hides the field of the same name. A UDP transport is attached only
     * when the server socket is ready and the caller didn't ask for TCP-only. The destination is
     * queued on it outside the lock.
     */
    public OutgoingMessage createTransfer(ServerAddress dest, int port, int connectTimeout, boolean tcpOnly) {
        UdpSocketTransport udp;
        OutgoingMessage msg;
        synchronized (this) {
            Peer sock = serverSocket;
            if (sock != null && sock.isReady() && !tcpOnly) {
                udp = new UdpSocketTransport(serverSocket);
            } else {
                udp = null;
            }
            msg = new OutgoingMessage(dest, port, connectTimeout, tcpPipe, udp);
        }
        if (udp != null) {
            udp.enqueue(dest);
        }
        return msg;
    }

    /**
     * Keeps both entries but clears their listeners. Returns true whenever the lists exist.
     */
    boolean clearSessionRefs(String usedId) {
        if (usedId != null) {
            ObjectArrayList pending = pendingSends;
            ObjectArrayList active = sessions;
            if (pending != null && active != null) {
                synchronized (pending) {
                    int pos = pending.binarySearch(NamedEntry.comparator, usedId);
                    if (pos < pending.size() && NamedEntry.comparator.compare(usedId, pending.get(pos)) == 0) {
                        ((NamedEntry) pending.get(pos)).listener = null;
                    }
                }
                synchronized (active) {
                    int pos = active.binarySearch(NamedEntry.comparator, usedId);
                    if (pos < active.size() && NamedEntry.comparator.compare(usedId, active.get(pos)) == 0) {
                        ((NamedEntry) active.get(pos)).listener = null;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the setting at once: pause on a ready server socket and blocking on the pipe.
     * startListening and setTcpPipe apply it to later ones.
     */
    public synchronized void setKeepAlive(boolean enabled) {
        if (enabled != keepAlive) {
            keepAlive = enabled;
            Peer sock = serverSocket;
            if (sock != null && sock.isReady()) {
                serverSocket.setPaused(keepAlive);
            }
            Transport pipe = tcpPipe;
            if (pipe != null) {
                pipe.setBlocking(keepAlive);
            }
        }
    }

    /**
     * Pads the hex form of getMode to eight digits. Example: 0x1a2b gives "00001a2b"; a negative
     * value already has eight digits and is returned as is.
     */
    String randomHexId() {
        String hex = Integer.toHexString(Analytics.getConnection().getMode());
        if (hex.length() >= 8) {
            return hex;
        }
        return "00000000".substring(0, 8 - hex.length()) + hex;
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    public int getListenPort() {
        return listenPort;
    }

    public String getRelayHost() {
        return relayHost;
    }

    public long getSnkaOverride() {
        return snkaOverrideMs;
    }

    /**
     * Checks only the accept and pipe threads, not the processing thread.
     */
    public boolean isAnyThreadAlive() {
        BackgroundTask accept = acceptThread;
        BackgroundTask pipe = pipeThread;
        return (accept != null && accept.isAlive()) || (pipe != null && pipe.isAlive());
    }

    /**
     * True only when a pipe exists and its getMessage address reports isPrimary.
     */
    public boolean isPipeAlive() {
        Transport pipe = tcpPipe;
        ServerAddress info = pipe != null ? pipe.getMessage() : null;
        return info != null && info.isPrimary();
    }

    public boolean isTcpOnly() {
        return tcpOnly;
    }
}
