/*
 * Runnable for a BluetoothHeadsetController: under the controller's lock it acts only while its
 * token still equals retryTaskId, then calls connectHeadset(false, true).
 */
package com.seldezo.platform;

public final class DelayedClearTask implements Runnable {
    public final BluetoothHeadsetController owner;
    public final long token;
    public final boolean resetFlag;

    @Override
    public final void run() {
        BluetoothHeadsetController controller = this.owner;
        synchronized (controller.lock) {
            // Only act if no newer request has replaced this one
            if (controller.retryTaskId == this.token) {
                // Resetting retryTaskId to 0 stops other tasks holding this nonzero token from
                // matching.
                if (this.resetFlag) {
                    controller.retryTaskId = 0L;
                }
                controller.connectHeadset(false, true);
            }
        }
    }

    public DelayedClearTask(BluetoothHeadsetController owner,
                     long token,
                     boolean resetFlag) {
        this.owner = owner;
        this.token = token;
        this.resetFlag = resetFlag;
    }
}
