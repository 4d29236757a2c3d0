// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): the logger of
// level empty, which drops every record.
package com.zenvovo.imda.sdk.utils.logger;

class EmptyMdaSdkLogger extends BaseMdaSdkLogger {

    @Override
    public void i(String info) {
    }

    @Override
    public void e(String error) {
    }

    @Override
    public void w(String warning) {
    }

    @Override
    public void x(String prefix, Throwable exception) {
    }

    @Override
    public LogLevel getLogLevel() {
        return LogLevel.empty;
    }
}
