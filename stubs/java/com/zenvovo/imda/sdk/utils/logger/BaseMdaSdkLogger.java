// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): common base of
// the built-in loggers.
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

abstract class BaseMdaSdkLogger implements IMdaSdkLogger {

    @Override
    public void x(Throwable exception) {
        x(exception == null ? null : exception.getMessage(), exception);
    }

    static String getStackTraceAsString(Throwable exception) {
        return Log.getStackTraceString(exception);
    }
}
