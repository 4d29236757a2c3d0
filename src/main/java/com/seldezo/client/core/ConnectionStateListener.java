package com.seldezo.client.core;

/**
 * Callbacks fired when a connection opens or closes.
 */
public interface ConnectionStateListener {
   void onClose();

   void onOpen();
}
