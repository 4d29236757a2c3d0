package com.seldezo.plugins

import android.content.Intent
import com.seldezo.core.SignInMode
import g.a.a.b.y

interface PlugInIntentSource
{
    fun observeUsers(): y<Set<SignInMode>>
    // May return null when there are no intents.
    fun getActivityIntents(): Array<Intent>?
}
