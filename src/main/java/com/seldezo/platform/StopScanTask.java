package com.seldezo.platform;

/**
 * Stops LE (isBtle) or classic scanning of the manager on the handler's thread.
 */
final class StopScanTask implements Runnable {
    private final BluetoothButtonManager manager;
    private final boolean isBtle;

    StopScanTask(BluetoothButtonManager manager, boolean isBtle) {
        this.manager = manager;
        this.isBtle = isBtle;
    }

    @Override
    public void run() {
        manager.stopScan(isBtle);
    }
}
