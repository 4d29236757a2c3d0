/*
 * Event code 173 carrying a sign-in request's username, context and sign-in type.
 */
package com.seldezo.ui.signin

import app.events.Event
import com.seldezo.core.SignInType
import com.seldezo.core.signin.SignInContext

class SignInRequestEvent(
    val username: String?,
    val context: SignInContext,
    val signInType: SignInType
) : Event(173)
