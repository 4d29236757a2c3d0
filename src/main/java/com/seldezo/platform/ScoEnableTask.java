package com.seldezo.platform;

/**
 * When executed, calls owner.startScan with the stored force flag.
 */
class ScoEnableTask extends GattRunnable {
    ScoEnableTask(final BluetoothButtonManager owner, final boolean force) {
        this.owner = owner;
        this.force = force;
    }

    @Override
    public void execute() {
        owner.startScan(force, 0);
    }

    private final BluetoothButtonManager owner;
    private final boolean force;

}
