package com.seldezo.client.core;

import app.session.ObjectArrayList;

/**
 * Sends a list of muted and unmuted users to the server.
 */
class MuteListRequest extends ListEditRequest {
    public MuteListRequest(ClientCore core, ObjectArrayList muted, ObjectArrayList allMuted) {
        super(core);
        // The command is built and the request started in the constructor, so nothing else needs
        // calling.
        queue = ListEditRequest.buildEditMessages("edit_muted_list", null, "mute",
            "unmute", muted, allMuted);
        sendNext();
    }
}
