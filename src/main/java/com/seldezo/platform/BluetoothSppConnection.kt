/*
 * Keeps one Bluetooth Serial Port Profile link to a device alive on its own background thread.
 * start launches runConnectionLoop, which connects through createAndConnectSocket and passes what
 * it reads to onDataReceived. After a read error it waits with a doubling delay, then reconnects.
 * Subclasses supply the BluetoothDevice, the handling of data and state changes, and a pause
 * check. The connected, running and reconnectDelayMs fields, the backoff gate and the closer queue
 * are shared across threads; setConnected, resetReconnectDelay and stop are the outside controls,
 * and device.state moves to 1 while connecting, 2 once connected, then 0 or 3.
 */
package com.seldezo.platform

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import app.device.BackgroundTask
import app.device.Gate
import app.device.TriggerQueue
import com.seldezo.core.LogWriter
import com.seldezo.core.bluetooth.ButtonBridge
import java.util.UUID
import com.seldezo.platform.StringUtils.isEmpty

@SuppressLint("MissingPermission")
abstract class BluetoothSppConnection(private val device: ContactAddress, private val log: LogWriter, private val listener: ButtonBridge.Session?) {
    companion object {
        /**
         * The well-known Serial Port Profile service UUID, used to open the RFCOMM socket.
         */
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Holds the closer of the socket being connected or read. setConnected(false) and stop call
     * trigger on it, and each closer is cancelled once its socket is done.
     */
    private val socketTracker  = TriggerQueue()
    private val socketThread: BackgroundTask

    /**
     * Milliseconds to wait after a read error. It starts at 1000 and doubles after each wait up to
     * 300000. It drops back to 1000 on received data, on setConnected(true), on
     * resetReconnectDelay, or while the listener is active.
     */
    private var reconnectDelayMs = 1000L
    /**
     * Starts true, so the loop connects as soon as the thread runs; setConnected(false) ends both
     * loops.
     */
    private var connected = true
    /**
     * Becomes false only when runConnectionLoop returns.
     */
    private var running = true
    private val reconnectBackoff = Gate()

    init {
        socketThread = object : BackgroundTask("bluetooth spp connect " + device.address) {
            override fun doWork() {
                log.logWarning("(SPP) Socket thread starts for " + device.address)
                runConnectionLoop()
                log.logWarning("(SPP) Socket thread exits for " + device.address)
            }
        }
    }

    /**
     * Called on the socket thread with a 1024-byte buffer of which only the first amount bytes are
     * new. The next read refills the same array, so copy anything that is needed later.
     */
    abstract fun onDataReceived(data: ByteArray, amount: Int)
    abstract fun getBluetoothDevice(): BluetoothDevice?
    abstract fun onStateChanged()
    /**
     * While this returns true, createAndConnectSocket waits in 300 ms steps without using up a
     * retry.
     */
    abstract fun shouldPause(): Boolean

    val isRunning: Boolean
        get() = running

    fun getDevice() = device

    fun resetReconnectDelay() {
        reconnectDelayMs = 1000L
        // Also signals the gate that the read-error backoff waits on.
        reconnectBackoff.signalAll()
    }

    fun setConnected(newState: Boolean) {
        log.logDebug("(SPP) " + this + " " + if (newState) "connected" else "disconnected")
        connected = newState
        if (newState) {
            reconnectDelayMs = 1000L
        } else {
            socketTracker.trigger()
        }
        reconnectBackoff.signalAll()
    }

    fun start() {
        // stopped is cleared before the thread starts so that its state changes reach
        // onStateChanged; stop sets it first so that later changes are recorded silently.
        device.stopped = false
        socketThread.start()
    }

    fun stop() {
        device.stopped = true
        socketThread.wake()
        socketTracker.trigger()
        reconnectBackoff.signalAll()
    }

    override fun toString(): String {
        val label = device.note
        // For example, a note of "Headset" gives the address, a space and "Headset"; an empty note
        // gives the address alone.
        return device.address + if (isEmpty(label)) "" else " " + label
    }

    private fun runConnectionLoop() {
        // If the subclass finds no device, the thread ends at once with state 3 and running false.
        val d = getBluetoothDevice()
        if (d == null) {
            running = false
            setState(3)
            log.logDebug("(SPP) Failed to connect to $this (not found)")
            return
        }

        // stop wakes the socket thread; both loops check this signal after every step that can
        // block.
        val wakeSignal = this.socketThread.wakeSignal
        log.logWarning("(SPP) Connecting to $this class ${d.bluetoothClass}")
        setState(1)
        // Each round opens a fresh socket. A round ends on end of stream or on a read error after
        // the backoff wait. The loop exits when connected is false, when the thread is woken, or
        // when no socket could be made.
        while (connected && !wakeSignal.isSignaled) {
            device.note = d.name
            // Enabled unless the listener's transport explicitly rejects this address. A null
            // listener or transport gives null, and null != false is true.
            device.enabled = listener?.transport?.matchesDevice(device.address) != false

            // null after three failed attempts, a disconnect or a wake, and that ends the loop.
            val closer = createAndConnectSocket(d, wakeSignal) ?: break
            val socket = closer.socket
            log.logWarning("(SPP) Connected to $this")
            setState(2)
            try {
                val readStream = socket.inputStream
                val bytes = ByteArray(1024)
                while (!wakeSignal.isSignaled) {
                    val bytesRead = readStream.read(bytes)
                    // read returns -1 at end of stream. That leaves the inner loop normally, so
                    // the finally block closes the socket and the outer loop reconnects at once
                    // with no backoff wait.
                    if (bytesRead < 1) break
                    // Bytes read while disconnected are dropped and do not reset the delay.
                    if (connected) {
                        reconnectDelayMs = 1000L
                        onDataReceived(bytes, bytesRead)
                    }
                }
            } catch (t: Throwable) {
                // A failure that comes after stop or setConnected(false) is not logged as an
                // error.
                if (wakeSignal.isSignaled || !connected) break
                log.logError("(SPP) Read error from $this", t)
                // An active listener keeps every reconnect at the shortest delay.
                if (listener?.isActive == true) {
                    reconnectDelayMs = 1000L
                }

                // With no data and no active listener between errors, the waits run 1000, 2000,
                // 4000, then 8000. Only the fourth consecutive error reaches 7000 and sets state
                // 0.
                if (reconnectDelayMs >= 7000) {
                    setState(0)
                }
                reconnectBackoff.waitFor(reconnectDelayMs)
                if (wakeSignal.isSignaled || !connected) break

                // Doubles for the next error, with a cap: 256000 doubles to 512000, which is cut
                // to 300000.
                reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(300000)
                log.logWarning("(SPP) Reconnecting to $this")
            } finally {
                socketTracker.cancel(closer)
                closeSocket(socket)
            }
        }
        running = false
        if (wakeSignal.isSignaled) return
        // A woken thread leaves the state as it was. Otherwise the state becomes 3 if still
        // connected, or 0 if setConnected(false) ended the loop.
        setState(if (connected) 3 else 0)
    }

    /**
     * Swallows close errors; it is internal so that SocketCloser can call it.
     */
    internal fun closeSocket(socket: BluetoothSocket?) {
        if (socket == null) return
        try {
            socket.close()
        } catch (ignored: Throwable) {}
    }

    /**
     * Makes up to three connect attempts, one second apart, and returns the closer of the first
     * socket that connects, or null.
     */
    private fun createAndConnectSocket(d: BluetoothDevice, wakeSignal: Gate): SocketCloser? {
        // If at first you don't succeed, TRY, TRY AGAIN!
        var retries = 3
        while (retries > 0 && connected && !wakeSignal.isSignaled) {
            if (shouldPause()) {
                // Pause waits do not count against retries, so this loops for as long as
                // shouldPause stays true.
                wakeSignal.waitFor(300)
                continue
            }

            --retries
            var socket: BluetoothSocket? = null
            var closer: SocketCloser? = null
            var error: Throwable? = null
            try {
                // Insecure here means the RFCOMM link key is not authenticated.
                socket = d.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
            } catch (t: Throwable) {
                error = t
            }
            if (error == null) {
                try {
                    if (socket == null) {
                        throw RuntimeException("can't create a socket")
                    }
                    closer = SocketCloser(this, socket)
                    // Queued before the blocking connect, so a trigger from setConnected(false) or
                    // stop during the connect finds it.
                    socketTracker.enqueue(closer)
                    socket.connect()
                    return closer
                } catch (t: Throwable) {
                    error = t
                }
            }

            // error is always set here, because every path that does not return assigns it.
            log.logError("(SPP) Failed to connect to $this) retries left $retries", error!!)
            socketTracker.cancel(closer)
            closeSocket(socket)
            // There is no one-second wait after the last attempt, or once disconnected or woken.
            if (retries == 0 || !connected || wakeSignal.isSignaled) break

            wakeSignal.waitFor(1000)
        }
        return null
    }

    /**
     * Does nothing if the state is unchanged; listeners hear of a change only while the device is
     * not stopped.
     */
    private fun setState(state: Int) {
        if (device.state == state) return
        device.state = state
        if (!device.stopped) {
            onStateChanged()
        }
    }
}
