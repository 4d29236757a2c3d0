package com.seldezo.core.bluetooth;

/**
 * A Bluetooth device paired with the phone: its name and its address, which is also its id.
 * Two entries with the same address are equal.
 */
public final class BondedDevice implements AudioOutput {
	private final String name;
	private final String address;

	public BondedDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getId() {
		return address;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof BondedDevice)) return false;
		String a = ((BondedDevice)other).address;
		return address == null ? a == null : address.equals(a);
	}

	@Override
	public int hashCode() {
		return address == null ? 0 : address.hashCode();
	}

	@Override
	public String toString() {
		return name + " (" + address + ")";
	}
}
