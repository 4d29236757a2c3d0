/*
 * Counted async task whose work step runs the given action, or does nothing when the action is
 * null.
 */
package com.seldezo.platform

import app.session.LongValue
import com.seldezo.core.Session.Action

class AsyncActionTask(name: String?, counter: LongValue, private val action: Action?): CountedAsyncTask("async task - $name", counter) {
    override fun doWork2() {
        action?.run()
    }
}
