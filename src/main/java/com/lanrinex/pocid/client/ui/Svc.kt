/*
 * Keeps a ServiceConnector bound for as long as this service exists and hands binding clients an
 * empty PttRemote stub. onStartCommand redirects every start request to com.seldezo.ui.Svc as a
 * foreground service, and the service stops itself once a client unbinds.
 */
package com.lanrinex.pocid.client.ui

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import app.ptt.PttRemote
import com.seldezo.ui.ServiceConnector

class Svc : Service() {
	class LocalBinder internal constructor() : PttRemote.Stub() {
	}

	private var controller: ServiceConnector? = null
	private val binder = LocalBinder()

	override fun onBind(intent: Intent): IBinder? {
		return binder
	}

	override fun onCreate() {
		val controller = ServiceConnector()
		this.controller = controller
		controller.bind(this)
	}

	override fun onDestroy() {
		controller?.unbind(this)
		controller = null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// Forwards the start request to the main service, started in the foreground
		try {
			var i: Intent
			// After a START_STICKY restart the system may deliver a null intent, so a bare intent
			// naming the target is built instead.
			if (intent == null) {
				i = Intent(this, com.seldezo.ui.Svc::class.java)
			} else {
				// The copy keeps the action and extras and only changes the target component.
				i = Intent(intent)
				i.setComponent(ComponentName(this, com.seldezo.ui.Svc::class.java))
			}
			ContextCompat.startForegroundService(this, i)
		} catch (ignored: Throwable) {
		}
		return START_STICKY
	}

	override fun onUnbind(intent: Intent): Boolean {
		// Returning false means onRebind is not called for later binds.
		stopSelf()
		return false
	}
}
