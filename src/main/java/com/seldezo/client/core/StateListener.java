/*
 * Callback interface for changes of an active flag and for reported error codes.
 */
package com.seldezo.client.core;

public interface StateListener {
   void onActiveChanged(boolean isActive);

   void onErrorCode(int code);
}
