// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): a logger that
// MdaSdkLogger forwards to.
package com.zenvovo.imda.sdk.utils.logger;

public interface IMdaSdkLogger {

    void i(String info);

    void e(String error);

    void w(String warning);

    void x(String prefix, Throwable exception);

    void x(Throwable exception);

    LogLevel getLogLevel();
}
