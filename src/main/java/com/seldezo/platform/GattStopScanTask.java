package com.seldezo.platform;

/**
 * When executed, calls owner.stopScan with the stored isBtle flag.
 */
class GattStopScanTask extends GattRunnable {
    GattStopScanTask(final BluetoothButtonManager owner, final boolean isBtle) {
        this.owner = owner;
        this.isBtle = isBtle;
    }

    @Override
    public void execute() {
        owner.stopScan(isBtle);
    }

    private final BluetoothButtonManager owner;
    private final boolean isBtle;
}
