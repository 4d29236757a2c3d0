package com.seldezo.platform;

/**
 * When executed, calls owner.stopScan with the stored force flag.
 */
class ScoDisableTask extends GattRunnable {
    ScoDisableTask(final BluetoothButtonManager owner, final boolean force) {
        this.owner = owner;
        this.force = force;
    }

    @Override
    public void execute() {
        owner.stopScan(force);
    }

    private final BluetoothButtonManager owner;
    private final boolean force;
}
