/*
 * A started-only service, since onBind returns null and so no client can bind.
 */
package com.seldezo.ui

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ButtonService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
