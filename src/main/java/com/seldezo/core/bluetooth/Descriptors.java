/*
 * Holds the GATT client configuration descriptor UUID as a shared constant.
 */
package com.seldezo.core.bluetooth;

import java.util.UUID;

/**
 * Constants: GATT descriptor UUIDs
 */
public final class Descriptors {
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
