// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): events that the
// identity service sends, by id.
package com.zenvovo.imda.sdk.common;

public enum MdaEvent {
    unknown(0),
    userDataReady(1),
    userLogout(2);

    private final int mId;

    MdaEvent(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public static MdaEvent fromInt(int id) {
        for (MdaEvent event : values()) {
            if (event.mId == id) {
                return event;
            }
        }
        return unknown;
    }
}
