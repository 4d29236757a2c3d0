/*
 * Builds a SignInState for the client and the given sign-in step on each call.
 */
package com.seldezo.client.core.session

import signin.SignInState
import signin.SignInStep
import com.seldezo.client.core.ClientCore

internal class ClientTransmitterFactory(private val client: ClientCore) : TransmitterFactory {

    override fun createTransmitter(type: SignInStep): SignInState =
        SignInState(client, type)
}
