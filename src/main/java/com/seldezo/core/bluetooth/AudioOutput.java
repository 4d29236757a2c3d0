package com.seldezo.core.bluetooth;

/**
 * An audio device the sound can be routed to: its id (address) and name.
 */
public interface AudioOutput {
	String getId();

	String getName();
}
