package com.seldezo.client.core.invitations

/**
 * A contact invitation listener.
 */
interface InvitationListener {
    /**
     * Called for each answered contact invitation with the name of the inviting user.
     */
    fun onContactInvite(name: String?, code: String?)

    /**
     * Called when an answered invitation names its sender but brings no channels.
     */
    fun onContactInviteFailed(name: String?, code: String?)

    /**
     * Called with a list of channel names to connect to.
     */
    fun onChannelInvites(names: Array<String>, fromUser: String?, code: String?)
}
