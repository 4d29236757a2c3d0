// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): levels of the
// built-in loggers.
package com.zenvovo.imda.sdk.utils.logger;

public enum LogLevel {
    empty,
    errorLocal,
    error,
    full,
    fullLocal
}
