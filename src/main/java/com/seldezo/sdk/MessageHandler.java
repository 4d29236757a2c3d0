package com.seldezo.sdk;

import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Package-private, so only this package implements it. Messages passed in are never null.
 */
interface MessageHandler
{
	/**
	 * Handles a message.
	 * @param message
	 * Message data.
	 */
	void handleMessage(@NonNull Message message);
}
