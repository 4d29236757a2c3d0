// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): state of the
// identity service, by id.
package com.zenvovo.imda.sdk.common;

public enum MdaState {
    unknown(0),
    notReady(1),
    ready(2);

    private final long mId;

    MdaState(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public static MdaState fromId(long id) {
        for (MdaState state : values()) {
            if (state.mId == id) {
                return state;
            }
        }
        return unknown;
    }
}
