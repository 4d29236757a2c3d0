/*
 * Gives the invite-link code its environment: a new HttpRequestClient on each getRequester call,
 * the TaskScheduler singleton as the analytics session, and the package name supplied at
 * construction.
 */
package com.seldezo.platform.environment

import app.expiry.HttpRequestClient
import app.expiry.Link
import app.invite.InviteLinks
import com.seldezo.core.Session
import com.seldezo.platform.TaskScheduler

class AppEnvironment(private val packageName: String) : InviteLinks.Environment {

    override fun getRequester(): Link {
        return HttpRequestClient()
    }

    override fun getAnalytics(): Session {
        return TaskScheduler.get()
    }

    override fun getPackageName(): String {
        return packageName
    }
}
