package com.seldezo.client.core;

import app.session.ObjectList2;

/**
 * Sends a list of muted and unmuted users to the server.
 */
class MuteListRequest extends ListEditRequest {
    public MuteListRequest(ClientCore core, ObjectList2 muted, ObjectList2 allMuted) {
        super(core);
        // The command is built and the request started in the constructor, so nothing else needs
        // calling.
        queue = ListEditRequest.buildEditMessages("edit_muted_list", null, "mute",
            "unmute", muted, allMuted);
        sendNext();
    }
}
