/*
 * Creates the sign-in state object for a given sign-in step.
 */
package com.seldezo.client.core.session

import signin.SignInState
import signin.SignInStep

interface TransmitterFactory {
    fun createTransmitter(type: SignInStep): SignInState
}
