/*
 * Callback interface for SDK events. It covers start, reset and refresh, section selection, and
 * connect, disconnect and error signals. Device connection changes carry the transport type and
 * state, plus an optional device name and address.
 */
package com.seldezo.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * SDK listener.
 */
public interface SdkListener
{
	void onStart();

	void onSectionSelected(@NonNull SectionType sectionType);

	void onReset();

	void onRefresh();

	void onConnect();

	void onDisconnect();

	void onError();

	/**
	 * Device connection state changed.
	 */
	void onConnectionStateChanged(@NonNull TransportType transportType, @NonNull ConnectionState state, @Nullable String deviceName, @Nullable String deviceAddress);
}
