package com.seldezo.platform;

/**
 * Starts LE (isBtle) or classic scanning of the manager on the handler's thread, as a first round.
 */
final class StartScanTask implements Runnable {
    private final BluetoothButtonManager manager;
    private final boolean isBtle;

    StartScanTask(BluetoothButtonManager manager, boolean isBtle) {
        this.manager = manager;
        this.isBtle = isBtle;
    }

    @Override
    public void run() {
        manager.startScan(isBtle, 0);
    }
}
