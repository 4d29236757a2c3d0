package com.seldezo.client.core;

import android.os.SystemClock;

import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;

import app.device.Clock;
import app.device.Gate;
import app.device.TaskExecutor;
import app.device.TaskRunner;
import app.expiry.ProtocolParser;
import app.expiry.RelayServer;
import app.expiry.UdpConnection;
import app.expiry.VoiceConnection;
import app.expiry.Worker;

/**
 * Runs a list of attempts, each of which connects, sends one request and reads one response. It is
 * driven either by the dispatcher calling pump repeatedly or by run on its own thread. It ends as
 * finished when the list empties without failure, and close then hands the completion over.
 */
public abstract class BaseConnection implements Worker {
    private final NetworkCore dispatcher;
    private final Gate sleeper = new Gate();
    private boolean started;
    private boolean threaded;
    private boolean cancelled;
    protected boolean finished;
    protected boolean failed;
    private TaskExecutor listener;
    private Runnable completion;
    protected AttemptList attempts;
    protected ClientCore session;
    protected String host;
    protected String authToken;

    protected BaseConnection(ClientCore clientCore) {
        this(clientCore, NetworkCore.PrimaryNetworkCore.getInstance());
    }

    @Override
    public boolean isReady() {
        // Any terminal flag makes the worker ready, and run loops until this is true.
        return finished || failed || cancelled;
    }

    @Override
    public boolean isBusy() {
        return cancelled;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void execute(TaskExecutor onMainThread, Runnable runnable) {
        // Completion and executor are stored under the lock before queueing, because close reads
        // and clears both under the same lock.
        synchronized (this) {
            this.completion = runnable;
            this.listener = onMainThread;
        }
        this.dispatcher.addTask(this);
    }

    @Override
    public void enqueue(Runnable completion) {
        execute(null, completion);
    }

    @Override
    public void cancel() {
        // The field is read once because close can set it to null concurrently. Cancelling only
        // takes effect while attempts remain; with an empty list, pump marks the worker finished
        // instead.
        AttemptList attempts = this.attempts;
        if (!this.finished && !this.failed) {
            if (attempts != null && !attempts.isEmpty()) {
                this.cancelled = true;
            }
        }
    }

    /**
     * Returns a connected transport, or null, which the caller treats as a connect error. A
     * non-secure transport is dropped unless RelayServer has a live thread. A non-zero connect
     * result copies the transport's error text into the attempt.
     */
    protected VoiceConnection prepareAttempt(Attempt attempt) {
        VoiceConnection voiceConnection = this.createTransport(attempt);
        VoiceConnection connected = null;
        if (voiceConnection != null && !voiceConnection.isSecure() && !RelayServer.getInstance().isAnyThreadAlive()) {
            voiceConnection = null;
        }
        if (voiceConnection != null && voiceConnection.connect(attempt.contact) != 0) {
            attempt.errorText = voiceConnection.getErrorMessage();
        } else {
            connected = voiceConnection;
        }
        if (connected != null) {
            // A threaded worker gets the sleeper, so traffic can wake run out of its 100 ms wait;
            // otherwise the dispatcher's task lock is used.
            connected.setCallback(this.threaded ? this.sleeper : this.dispatcher.getTaskLock());
        }
        return connected;
    }

    /**
     * Builds a UDP connection with retry count n; SubscribeTask passes 0.
     */
    protected UdpConnection newPacket(int n) {
        UdpConnection protocolParser = new UdpConnection();
        protocolParser.setRetryCount(n);
        return protocolParser;
    }

    protected void onStart() {
    }

    protected void onConnectError(Attempt attempt) {
        Logger.w("onConnectError (" + attempt + ")");
    }

    protected void onReadStarted(Attempt attempt) {
    }

    /**
     * Only an attempt without a contact reports to RelayServer; attempts with an address do not.
     */
    protected void onReadError(Attempt attempt) {
        if (attempt.contact == null) {
            RelayServer.getInstance().onTcpReadError();
        }
    }

    protected void onSendError(Attempt attempt) {
        if (attempt.contact == null) {
            RelayServer.getInstance().onTcpReadError();
        }
    }

    protected void onResponse(Attempt attempt) {
    }

    protected abstract byte[] buildRequest(Attempt attempt);

    protected abstract VoiceConnection createTransport(Attempt attempt);

    protected abstract int getTimeout();

    /**
     * One pass over the attempts, advancing each by at most one step. The double-checked started
     * flag keeps onStart to one call even if pump is entered from several threads.
     */
    public void pump() {
        if (!this.started) {
            synchronized (this) {
                if (!this.started) {
                    this.started = true;
                    this.onStart();
                }
            }
        }
        // Works on a local copy because close sets the field to null; entries appended during the
        // pass are still reached, since the size is read on every loop.
        AttemptList attempts = this.attempts;
        if (attempts != null) {
            int index = 0;
            while (!this.failed && !this.finished && !this.cancelled) {
                Attempt attempt;
                synchronized (this) {
                    // The index only advances past kept attempts; a removal shifts the next
                    // attempt into the same index.
                    if (attempts.size() <= index) {
                        break;
                    }
                    attempt = (Attempt) attempts.get(index);
                    // Null entries and attempts that are finished (failed or parsed) are removed
                    // here, after their transport is disconnected.
                    if (attempt == null || attempt.failedFlag || attempt.parsed) {
                        if (attempt != null) {
                            VoiceConnection transport = attempt.transport;
                            if (transport != null) {
                                transport.disconnect();
                                attempt.transport = null;
                                attempt.response = null;
                            }
                        }
                        attempts.remove(index);
                        continue;
                    }
                    ++index;
                }
                int result = -1;
                // Set before connecting, so each attempt connects and sends at most once, even
                // when it fails.
                if (!attempt.sent) {
                    attempt.sent = true;
                    VoiceConnection connection = this.prepareAttempt(attempt);
                    if (connection == null) {
                        attempt.failedFlag = true;
                        this.onConnectError(attempt);
                    } else {
                        attempt.transport = connection;
                        connection.getRemoteAddress();
                        byte[] request = this.buildRequest(attempt);
                        int sendResult;
                        // A null or empty request counts as a send failure with result -1.
                        if (request != null && request.length > 0) {
                            sendResult = connection.send(request);
                        } else {
                            sendResult = -1;
                        }
                        // Send results 0 and 1 are both accepted; any other value fails the
                        // attempt.
                        if (sendResult != 0 && sendResult != 1) {
                            connection.disconnect();
                            attempt.transport = null;
                            attempt.failedFlag = true;
                            this.onSendError(attempt);
                        } else {
                            attempt.sending = true;
                        }
                    }
                }
                VoiceConnection transport = attempt.transport;
                if (attempt.sent && transport != null) {
                    int noResult = Clock.NONE;
                    long now = SystemClock.elapsedRealtime();
                    if (attempt.sending) {
                        // isSending is checked before isSent; a true isSending here fails the
                        // attempt as a send error.
                        if (transport.isSending()) {
                            attempt.sending = false;
                            transport.disconnect();
                            attempt.transport = null;
                            attempt.failedFlag = true;
                            this.onSendError(attempt);
                        } else if (transport.isSent()) {
                            attempt.sending = false;
                            attempt.reading = true;
                            // The read deadline is in elapsedRealtime ms. With SubscribeTask's
                            // 5000 it is 15 s after sending completes; with ImageUploadRequest's
                            // 60000 it is 70 s.
                            attempt.deadline = this.getTimeout() + now + 10000L;
                            attempt.response = new ProtocolParser();
                            this.onReadStarted(attempt);
                            // onReadStarted may already mark the attempt parsed. Stepping the
                            // index back makes the next loop revisit and remove it.
                            if (attempt.parsed) {
                                --index;
                                continue;
                            }
                        }
                    }
                    if (attempt.reading && !attempt.sending && !attempt.failedFlag) {
                        // Tells whether a failure found here is reported as a read error
                        boolean notify;
                        // After at least one read, a true isReceiving is treated as a read
                        // failure.
                        if (attempt.hasRead && transport.isReceiving()) {
                            attempt.failedFlag = true;
                            attempt.errorText = new StringBuilder().append("can't read: ").append(transport.getErrorMessage()).toString();
                            notify = true;
                        } else {
                            boolean timedOut = attempt.deadline < now;
                            if (!timedOut && !attempt.sending && (!attempt.hasRead || !transport.isReceived())) {
                                long readStart = SystemClock.elapsedRealtime();
                                // The socket timeout is the time left to the deadline, but never
                                // below 100 ms. For example, 50 ms left becomes 100.
                                transport.setTimeout((int) Math.max(100L, attempt.deadline - readStart));
                                try {
                                    result = transport.receive(attempt.response);
                                } catch (Throwable throwable) {
                                    attempt.failedFlag = true;
                                    attempt.errorText = throwable.getClass().getName();
                                    Logger.e("Unexpected read error", throwable);
                                    this.session.onUnexpectedError();
                                }
                                if (!attempt.failedFlag) {
                                    attempt.hasRead = true;
                                    // Rechecked after the read, so a read that returns past the
                                    // deadline without a parsed response fails below.
                                    timedOut = attempt.deadline < SystemClock.elapsedRealtime();
                                    if (result == 0) {
                                        ProtocolParser response = attempt.response;
                                        if (response != null && !response.isFailed()) {
                                            // parsed is set before onResponse, which may clear it
                                            // to reject the response.
                                            if (response.isComplete()) {
                                                attempt.parsed = true;
                                                this.onResponse(attempt);
                                                if (!attempt.parsed) {
                                                    // The response was not accepted: wait for another one
                                                    long deadline = attempt.deadline = readStart + 10000L;
                                                    attempt.hasRead = false;
                                                    if (!attempt.sending) {
                                                        attempt.deadline = deadline;
                                                    }
                                                }
                                                notify = false;
                                            } else {
                                                // An incomplete response is not a failure; the next
                                                // pass reads more into the same parser.
                                                notify = true;
                                            }
                                        } else {
                                            Logger.v("Parser failed");
                                            attempt.failedFlag = true;
                                            attempt.errorText = "parser failed";
                                            notify = true;
                                        }
                                    } else {
                                        // Result 1 means read again on a later pass; any other
                                        // non-zero result fails the attempt.
                                        if (result != 1) {
                                            attempt.failedFlag = true;
                                            attempt.errorText = new StringBuilder().append("read failed with result ").append(result).append(": ").append(transport.getErrorMessage()).toString();
                                        }
                                        notify = true;
                                    }
                                } else {
                                    notify = true;
                                }
                            } else {
                                notify = true;
                            }
                            if (timedOut && !attempt.parsed) {
                                attempt.failedFlag = true;
                                attempt.errorText = new StringBuilder().append("no response within ").append(attempt.deadline).append(" ms").toString();
                            }
                        }
                        // A failed attempt is disconnected here and removed on the next loop. A
                        // rejected response that also timed out fails without onReadError, because
                        // notify is false.
                        if (attempt.failedFlag) {
                            transport.disconnect();
                            attempt.transport = null;
                            if (notify) {
                                this.onReadError(attempt);
                            }
                        }
                    }
                }
            }
        }
        synchronized (this) {
            // Finished means success, so it is never set once failed. An empty list, including
            // after a cancel, counts as finished.
            if (!this.failed && (attempts == null || attempts.size() == 0)) {
                this.finished = true;
            }
        }
        if (this.failed || this.finished || this.cancelled) {
            this.close();
        }
    }

    /**
     * Attempts, completion and executor are swapped out under the lock, so a later close finds
     * them null. Signalling the sleeper wakes a run thread waiting between passes.
     */
    @Override
    public void close() {
        TaskExecutor taskExecutor;
        Runnable runnable;
        AttemptList attempts;
        synchronized (this) {
            attempts = this.attempts;
            this.attempts = null;
            taskExecutor = this.listener;
            runnable = this.completion;
            this.completion = null;
            this.listener = null;
        }
        if (attempts != null) {
            for (int n = 0; n < attempts.size(); ++n) {
                Attempt attempt = (Attempt) attempts.get(n);
                if (attempt != null) {
                    VoiceConnection transport = attempt.transport;
                    if (transport != null) {
                        transport.disconnect();
                        attempt.transport = null;
                        attempt.response = null;
                    }
                }
            }
        }
        TaskRunner.runWith(runnable, taskExecutor);
        this.sleeper.signalAll();
    }

    @Override
    public void run() {
        // Set before the first pump, so prepareAttempt wires transports to the sleeper.
        this.threaded = true;
        while (!this.isReady()) {
            this.pump();
            if (this.isReady()) continue;
            // Waits up to 100 ms between passes unless woken earlier by the sleeper.
            this.sleeper.waitFor(100L);
        }
    }

    /**
     * The username and host are taken from the session once, at construction; subclasses may
     * overwrite both. The attempt list starts empty.
     */
    BaseConnection(ClientCore clientCore, NetworkCore networkCore) {
        this.dispatcher = networkCore;
        this.session = clientCore;
        this.attempts = new AttemptList();
        this.authToken = this.session.getOwnUsername();
        this.host = this.session.getHost();
    }

    /**
     * State of one target. It moves from sent to sending to reading, and failedFlag or parsed ends
     * it. The deadline is in elapsedRealtime ms.
     */
    public static class Attempt {
        public ServerAddress contact;
        public VoiceConnection transport;
        public ProtocolParser response;
        boolean hasRead;
        boolean failedFlag;
        boolean parsed;
        boolean sent;
        boolean sending;
        boolean reading;
        long deadline;
        String errorText;

        String describe() {
            // Throws NullPointerException when contact is null.
            return this.contact.toString();
        }

        Attempt(ServerAddress contact) {
            this.contact = contact;
        }

        public Attempt() {
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder()
                    .append(this.contact)
                    .append("; sent: ")
                    .append(this.sent)
                    .append("; sending: ")
                    .append(this.sending)
                    .append("; reading: ")
                    .append(this.reading)
                    .append("; response: ");
            ProtocolParser protocolParser = this.response;
            stringBuilder.append(protocolParser != null ? protocolParser.getBodyString() : "<empty>");
            return stringBuilder.toString();
        }
    }

    public static class TransportAttempt extends Attempt {
        boolean tcp;

        @Override
        public String describe() {
            return (this.tcp ? "TCP " : "UDP ") + this.contact;
        }

        TransportAttempt(ServerAddress contact, boolean tcp) {
            this.contact = contact;
            this.tcp = tcp;
        }
    }

    public static class AttemptList
            extends ButtonList {

        @Override
        public String toString() {
            // Joins the describe text of Attempt entries with "; ". Null entries are skipped.
            StringBuilder stringBuilder = new StringBuilder();
            int n = 0;
            while (n < this.size()) {
                Object object = this.get(n);
                if (object != null) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("; ");
                    }
                    if (object instanceof Attempt) {
                        stringBuilder.append(((Attempt) object).describe());
                    }
                }
                ++n;
            }
            return stringBuilder.toString();
        }

        public AttemptList() {
        }
    }
}
