/*
 * Runs Bluetooth LE GATT operations one at a time, so only one read or notification setup is in
 * flight. queueRead and queueNotification build a GattTransaction and pass it to enqueue, which
 * starts it at once only when nothing is current. runNext pops the head and dispatches it by mode
 * to the GattExecutor. A started operation stays current until the caller invokes resume, while a
 * failed start skips straight to the next entry. The pending queue and currentTransaction are
 * shared state guarded together by the instance lock, and executor calls run outside that lock.
 */
package com.seldezo.platform;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.bluetooth.BleUtils;
import com.seldezo.core.bluetooth.Descriptors;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The BluetoothGatt client APIs used here need API level 18.
 */
@TargetApi(18)
public class GattTransactionQueue {

    /**
     * Maps transactions onto BluetoothGatt calls, whose boolean results report only whether an
     * operation was started; the outcome arrives later through the GATT callback.
     */
    static class DefaultGattExecutor implements GattExecutor {

        @Override
        public boolean writeCharacteristic2(GattTransaction trx) {
            trx.getCharacteristic().setValue((byte[]) null);

            // The default write type asks the peripheral for a write response.
            trx.getCharacteristic().setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return trx.getGatt().writeCharacteristic(trx.getCharacteristic());
        }

        @Override
        public boolean readCharacteristic2(GattTransaction trx) {
            // Returns false when the stack refuses to start the read; the value itself is
            // delivered later through the read callback.
            return trx.getGatt().readCharacteristic(trx.getCharacteristic());
        }

        @Override
        public boolean writeDescriptor2(GattTransaction trx) {
            // Transactions carry no descriptor to write
            throw new NullPointerException();
        }

        /**
         * Switches updates in two steps: setCharacteristicNotification changes only local
         * delivery, then writing the CLIENT_CONFIG descriptor tells the peripheral. A false return
         * at any step is logged, and runNext then moves on.
         */
        @Override
        public boolean enableNotification(GattTransaction trx) {
            // notify is passed through, so a disable transaction also turns off local delivery.
            boolean ok = trx.getGatt().setCharacteristicNotification(trx.getCharacteristic(), trx.isNotify());

            if (!ok) {
                LogKt.logWarning("(BLE) Failed to register for gatt notifications; MAC address = " + trx.getGatt().getDevice().getAddress() + "; name = " + trx.getGatt().getDevice().getName() + "; characteristic = " + trx.getCharacteristic().getUuid().toString());
                return false;
            }

            BluetoothGattDescriptor descriptor = trx.getCharacteristic().getDescriptor(Descriptors.CLIENT_CONFIG);

            // Without this descriptor the peripheral side cannot be switched, so the transaction
            // ends as a failed start.
            if (descriptor == null) {
                LogKt.logWarning("(BLE) Failed to register for gatt notification (null descriptor); MAC address = " + trx.getGatt().getDevice().getAddress() + "; name = " + trx.getGatt().getDevice().getName() + "; characteristic = " + trx.getCharacteristic().getUuid().toString());

                return false;
            }

            // Disable when notify is false; otherwise notification wins over indication, e.g.
            // properties with both NOTIFY and INDICATE set give ENABLE_NOTIFICATION_VALUE. If
            // neither bit is set, the descriptor keeps its previous value, but queueNotification
            // never queues such characteristics.
            if (!trx.isNotify()) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            } else if ((trx.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else if ((trx.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }

            // True means only that the write was started; the queue advances when resume is
            // called.
            if (!trx.getGatt().writeDescriptor(descriptor)) {
                LogKt.logWarning("(BLE) Failed to write notification descriptor; MAC address = " + trx.getGatt().getDevice().getAddress() + "; name = " + trx.getGatt().getDevice().getName() + "; characteristic = " + trx.getCharacteristic().getUuid().toString() + "; descriptor = " + descriptor.getUuid().toString());
                return false;
            }

            LogKt.logVerbose("(BLE) Registered for gatt notifications; MAC address = " + trx.getGatt().getDevice().getAddress() + "; name = " + trx.getGatt().getDevice().getName() + "; characteristic = " + trx.getCharacteristic().getUuid().toString());
            return true;
        }
    }

    /**
     * runNext treats a false return from any of these methods as a failed start and moves on to
     * the next entry.
     */
    public interface GattExecutor {
        boolean writeCharacteristic2(GattTransaction trx);

        boolean readCharacteristic2(GattTransaction trx);

        boolean writeDescriptor2(GattTransaction trx);

        boolean enableNotification(GattTransaction trx);
    }

    /**
     * Mutable description of one queued operation: mode selects the runNext branch, and notify is
     * read only by enableNotification.
     */
    public static class GattTransaction {

        public enum TransactionMode {
            READ_CHARACTERISTIC,
            WRITE_CHARACTERISTIC,
            WRITE_DESCRIPTOR,
            ENABLE_NOTIFICATION,
        }

        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic characteristic;
        private boolean notify;
        /**
         * A bare constructor leaves this null; both queue methods set it before calling enqueue.
         */
        private TransactionMode mode;


        public BluetoothGattCharacteristic getCharacteristic() {
            return characteristic;
        }

        public boolean isNotify() {
            return notify;
        }

        public BluetoothGatt getGatt() {
            return gatt;
        }

        public TransactionMode getMode() {
            return mode;
        }

        public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        public void setNotify(boolean notify) {
            this.notify = notify;
        }

        public void setGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        public void setMode(TransactionMode mode) {
            this.mode = mode;
        }
    }

    /**
     * Pending transactions in FIFO order; the current transaction has already been removed from
     * here.
     */
    private final Queue<GattTransaction> transactionQueue = new LinkedBlockingQueue<>();

    /**
     * The transaction in flight, or null when idle; enqueue checks it to decide whether to start
     * work immediately.
     */
    private GattTransaction currentTransaction;

    private GattExecutor executor = new DefaultGattExecutor();

    /**
     * Call once the current operation has finished to start the next pending one; with an empty
     * queue it only marks the queue idle.
     */
    public void resume() {
        runNext();
    }

    /**
     * Adds at the tail and claims currentTransaction under the lock only when idle, so two
     * concurrent callers cannot both start work. The queue is always empty whenever
     * currentTransaction is null, so runNext then pops this same trx.
     */
    private void enqueue(GattTransaction trx) {
        synchronized (this) {
            transactionQueue.add(trx);
            if (currentTransaction != null) {
                return;
            }

            currentTransaction = trx;
        }
        // Runs outside the lock so executor calls and logging do not block other threads that are
        // queueing work.
        runNext();
    }

    /**
     * Pops the head under the lock and records it as current, or marks the queue idle when it is
     * empty. On a failed start each branch calls this method again, so a run of failures is
     * skipped recursively, one stack frame per failure.
     */
    private void runNext() {
        GattTransaction currentTrx = null;
        synchronized (this) {
            if (transactionQueue.isEmpty()) {
                currentTransaction = null;
            } else {
                currentTrx = transactionQueue.remove();
                currentTransaction = currentTrx;
            }
        }

        // Nothing is pending: the queue is now idle, and the next enqueue starts work at once.
        if (currentTrx == null) {
            return;
        }

        switch (currentTrx.getMode()) {
            case READ_CHARACTERISTIC:
                if (!executor.readCharacteristic2(currentTrx)) {
                    // Logging is wrapped so that a null gatt or device while building the message
                    // cannot stop the skip to the next transaction.
                    try {
                        LogKt.logWarning("(BLE) Failed to read characteristic; MAC address = " + currentTrx.getGatt().getDevice().getAddress() + "; name = " + currentTrx.getGatt().getDevice().getName());
                    } catch (Throwable ignored) {
                    }

                    runNext();
                }
                break;
            case ENABLE_NOTIFICATION:
                if (!executor.enableNotification(currentTrx)) {
                    runNext();
                }
                break;
            case WRITE_CHARACTERISTIC:
                if (!executor.writeCharacteristic2(currentTrx)) {
                    try {
                        LogKt.logWarning("(BLE) Failed to write characteristic; MAC address = " + currentTrx.getGatt().getDevice().getAddress() + "; name = " + currentTrx.getGatt().getDevice().getName() + "; characteristic = " + currentTrx.getCharacteristic().getUuid().toString());
                    } catch (Throwable ignored) {
                    }
                    runNext();
                }
                break;
            case WRITE_DESCRIPTOR:
                if (!executor.writeDescriptor2(currentTrx)) {
                    try {
                        // Transactions carry no descriptor, so building this message fails
                        Object descriptor = null;
                        LogKt.logWarning("(BLE) Failed to write descriptor; MAC address = " + currentTrx.getGatt().getDevice().getAddress() + "; name = " + currentTrx.getGatt().getDevice().getName() + "; characteristic = " + currentTrx.getCharacteristic().getUuid().toString() + "; descriptor = " + descriptor.toString());
                    } catch (Throwable ignored) {
                    }
                    runNext();
                }
                break;
            // Logs and skips any mode that has no branch above.
            default:
                LogKt.logWarning("(BLE) Unknown GattTransaction Mode: " + currentTrx.getMode().toString());
                runNext();
                break;
        }

    }

    /**
     * Drops pending work and marks the queue idle without cancelling an operation already started;
     * a later resume then finds an empty queue, and enqueue starts new work immediately.
     */
    public void clear() {
        synchronized (this) {
            transactionQueue.clear();
            currentTransaction = null;
        }
    }

    /**
     * Purges pending transactions for one device address. If the in-flight transaction also
     * belongs to that address, it is abandoned and runNext starts the next pending one outside the
     * lock.
     */
    public void removeForAddress(String address) {
        boolean shouldRunNext = false;
        synchronized (this) {
            Iterator<GattTransaction> it = transactionQueue.iterator();
            while (it.hasNext()) {
                // Every queued transaction therefore needs a non-null gatt and device.
                if (it.next().getGatt().getDevice().getAddress().equals(address)) {
                    it.remove();
                }
            }

            if (currentTransaction != null && address.equals(currentTransaction.getGatt().getDevice().getAddress())) {
                shouldRunNext = true;
            }
        }

        if (shouldRunNext) {
            runNext();
        }
    }


    /**
     * Looks up the service and characteristic through BleUtils; if either lookup fails, the read
     * is dropped silently and nothing is queued.
     */
    public void queueRead(BluetoothGatt gatt, String service, String characteristic) {
        BluetoothGattService gattService = BleUtils.findService(gatt, service);
        BluetoothGattCharacteristic gattChar = gattService == null ? null : BleUtils.findCharacteristic(gattService, characteristic);

        if (gattChar == null) {
            return;
        }

        GattTransaction trx = new GattTransaction();
        trx.setGatt(gatt);
        trx.setCharacteristic(gattChar);
        trx.setMode(GattTransaction.TransactionMode.READ_CHARACTERISTIC);

        enqueue(trx);
    }

    /**
     * Queues enabling or disabling of updates; null arguments are ignored without logging.
     */
    public void queueNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean notify) {
        if (gatt == null || characteristic == null) {
            return;
        }

        // Only characteristics supporting NOTIFY or INDICATE are queued, so enableNotification
        // always has an enable value to choose.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {

            LogKt.logWarning("(BLE) Failed to register for gatt notification (unable); MAC address = " + gatt.getDevice().getAddress() + "; name = " + gatt.getDevice().getName() + "; characteristic = " + characteristic.getUuid().toString());
            return;
        }

        GattTransaction trx = new GattTransaction();
        trx.setGatt(gatt);
        trx.setCharacteristic(characteristic);
        trx.setNotify(notify);
        trx.setMode(GattTransaction.TransactionMode.ENABLE_NOTIFICATION);


        enqueue(trx);
    }
}
