/*
 * Sends an activity result that arrives as a local broadcast back to the activity that registered
 * this receiver, matching on the request code. After delivering a result, the receiver unregisters
 * itself.
 */
package com.seldezo.ui.navigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.seldezo.ui.SeldezoActivityBase
import java.lang.ref.WeakReference

class ActivityResultCompatReceiver(base: SeldezoActivityBase, private val requestCode: Int) :
    BroadcastReceiver() {
    /**
     * The reference is weak so the receiver does not keep the activity alive; once the activity
     * has been collected, matching broadcasts are ignored.
     */
    private val activityRef = WeakReference(base)

    override fun onReceive(context: Context?, intent: Intent?) {
        val reqId = intent?.getIntExtra("com.seldezo.ui.navigation.EXTRA_REQUEST_CODE", -1)
        if (intent == null || reqId != requestCode) {
            return
        }
        val base = activityRef.get() ?: return
        val resultCode = intent.getIntExtra("com.seldezo.ui.navigation.ACTIVITY_RESULT_CODE", -1)
        // With no extras beyond the request and result codes there is no result data to pass on
        val data = if (intent.extras?.keySet()?.size ?: 0 <= 2) null else intent
        base.deliverActivityResult(requestCode, resultCode, data)
        try {
            LocalBroadcastManager.getInstance(base).unregisterReceiver(this)
        } catch (ignored: Throwable) {
        }
    }

    companion object {
        const val DEFAULT_CODE = 0
    }
}
