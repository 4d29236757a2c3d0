package com.seldezo.sdk;

/**
 * Transport type.
 */
public enum TransportType
{
	/**
	 * Bluetooth Low Energy (LE).
	 */
	LE,

	/**
	 * SPP (Bluetooth classic).
	 */
	SPP
}
