// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): severity of a
// log record sent to the identity service.
package com.zenvovo.imda.sdk.common;

public enum MdaLogSeverity {
    info(0),
    warning(1),
    error(2),
    exception(3);

    private final int mId;

    MdaLogSeverity(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
