/*
 * Callback that receives either a plain message or a network or validation error type.
 */
package com.seldezo.core;

public interface ErrorHandler {
    void onMessage(String value);

    enum ErrorType {
        ERROR_NETWORK,
        ERROR_VALIDATION
    }

    void onError(ErrorType type);
}
