package com.seldezo.platform;

/**
 * When executed, calls owner.startScan with the stored isBtle flag.
 */
class GattStartScanTask extends GattRunnable {
    GattStartScanTask(final BluetoothButtonManager owner, final boolean isBtle) {
        this.owner = owner;
        this.isBtle = isBtle;
    }

    @Override
    public void execute() {
        owner.startScan(isBtle, 0);
    }

    private final BluetoothButtonManager owner;
    private final boolean isBtle;

}
