/*
 * Shows floating per-contact overlay windows on top of other apps, with a drag-to-remove target at
 * the top of the screen. Startup waits until the app reports it is running; startOverlays then
 * builds the session, watches the enable-overlays setting and subscribes to bus codes 171 and 172.
 * Events sent to the listener restore, refresh, clear or update overlays, and code 110 starts a
 * background polling thread that runs until code 111. The overlays map is keyed by contact id and
 * is shared by that thread and main-thread work. Adds from code 171 and every dismissal save the
 * whole set as JSON under "key_overlay", which restoreOverlays reads back.
 */
package com.seldezo.ui.overlay

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import io.reactivex.rxjava3.kotlin.addTo
import com.seldezo.client.core.analytics.AnalyticsUtils
import app.roster.Contact
import app.events.Event
import app.json.JsonCodec
import app.json.JsonException
import settings.SettingEntry
import settings.SettingObserver
import com.lanrinex.pocid.R
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import com.seldezo.ui.ListViews
import com.seldezo.ui.VibratorHelper
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.events.EventBus
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class OverlayService: Service(), OverlayListener {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private var windowManager: WindowManager? = null
    private var handler: Handler? = null
    private var dragTargetView: View? = null
    private var session: OverlayEnvironment? = null
    /**
     * Volatile because the polling thread reads it while setData writes it from the listener.
     */
    @Volatile
    private var animating = false
    /**
     * Guards startOverlays, which can be reached from both onCreate and the listener's refresh.
     */
    private var started = false
    private var removeTextView: View? = null
    private var removeImageView: View? = null
    private var stateObservable: SettingEntry<Boolean>? = null
    private var stateListener: SettingObserver? = null
    /**
     * Overlap result of the previous press callback, so the vibration fires only when a drag first
     * enters the remove target.
     */
    private var overlapping = false
    /**
     * A concurrent map, because the polling thread iterates it while main-thread work adds and
     * removes entries.
     */
    private var overlays: MutableMap<String, Overlay> = ConcurrentHashMap()
    private val disposables = CompositeDisposable()

    /**
     * Registered in onCreate and removed in onDestroy; its refresh resumes a startup that onCreate
     * deferred.
     */
    private val listener = object: ItemActions {
        override fun refresh() {
            AppGlobals.getCoreSettings().logInfo("(XOLO) Resuming the initialization (app has started)");
            startOverlays()
        }

        override fun setData(event: Event) {
            ItemActionsHelper.setItemData(this, event)
            // Event types not listed here are ignored.
            when (event.type2) {
                0 -> {
                    restoreOverlays()
                }

                7 -> {
                    refreshOverlays()
                }

                21 -> {
                    clearOverlays()
                }

                55 -> {
                    // Before startOverlays has run, handler is null and this delayed refresh is
                    // dropped.
                    handler?.postDelayed({ refreshOverlays() }, 500)
                }

                102, 130, 161 -> {
                    refreshOverlays()
                }

                110 -> {
                    updateVisibleOverlays()
                    // A repeated 110 only refreshes statuses and does not start a second polling
                    // thread.
                    if (animating) {
                        return
                    }
                    animating = true
                    // Polls the talk level while a message is in progress
                    Thread {
                        // The loop stops at its next check after 111 clears the flag, so polling
                        // can run up to about 100 ms longer.
                        while (animating) {
                            Thread.sleep(100)
                            updateActiveTalk()
                        }
                    }.start()
                }

                111 -> {
                    animating = false
                    updateVisibleOverlays()
                }
            }
        }

        override fun close2() = ItemActionsHelper.clickItem(this)

        override fun reset() = ItemActionsHelper.selectItem(this)

        override fun setActive2(value: Boolean) = ItemActionsHelper.setItemFlag(this, value)

        override fun setText2(text: String?) = ItemActionsHelper.setItemText(this, text)

        override fun onShown() = ItemActionsHelper.resetItem(this)
    }

    private fun getContact(id: String): Contact? {
        return session?.profile?.getContact(id)
    }

    /**
     * The first pass dismisses overlays whose contact no longer resolves or is unavailable and
     * gives the rest a fresh Contact. The second pass queues a redraw for the survivors on the
     * main thread. Removing entries during iteration is allowed by the concurrent map.
     */
    private fun refreshOverlays() {
        for (id in overlays.keys) {
            val contact = getContact(id)
            val value = overlays.get(id)
            if (contact == null) {
                if (value == null) {
                    continue
                }
                dismissOverlay(value, "invalid")
                continue
            }
            value?.contact = contact
            if (!contact.isAvailable && value != null) {
                dismissOverlay(value, "invalid")
            }
        }
        for ((_, value) in overlays) {
            handler?.post(OverlayRefreshTask(value))
        }
    }

    private fun restoreOverlays() {
        val session = this.session ?: return
        // Returns when overlays already exist, so repeated triggers (event 0, code 172, the
        // setting turning on) do not duplicate them.
        if (overlays.isNotEmpty()) {
            return
        }
        if (OverlayManager.presenter.isActive && OverlayManager.presenter.isEnabled) {
            val json = session.client?.getString("key_overlay", null)
            if (json != null) {
                try {
                    val state = JsonCodec.fromJson(json, OverlayState::class.java)
                    if (state != null) {
                        state.overlays?.let {

                            for (persist in it) {
                                // Saved entries whose contact no longer resolves are skipped.
                                // Their stored positions are passed through, so automatic
                                // placement only happens when both are -1.
                                val contact = getContact(persist.id) ?: continue
                                addOverlay(contact, persist.created, persist.lastX, persist.lastY)
                            }
                        }
                    }
                } catch (ex: JsonException) {
                    session.radioState.logError("(XOLO) exception loading", ex)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate();

        // The listener is added before the running check, so its refresh can finish a deferred
        // start.
        SeldezoBaseApplication.addListener(listener)
        if (!AppGlobals.isRunning()) {
            AppGlobals.getCoreSettings().logInfo("(XOLO) Postponing the initialization (app is starting)")
            return
        }
        startOverlays()
    }

    private fun startOverlays() {
        if (started) {
            return
        }
        started = true
        handler = Handler(Looper.getMainLooper())
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val session = DefaultOverlayEnvironment();

        // The observer is registered before this.session is assigned and returns early while it is
        // still null. The value is read on the notifying thread, and the restore or clear runs on
        // the main thread.
        val observer = object : SettingObserver {
            override fun onChanged() {
                val session = this@OverlayService.session ?: return

                val enabled = session.settings.getEnableOverlays().value
                handler?.post {
                    if (enabled) {
                        restoreOverlays()
                    }
                    else {
                        clearOverlays()
                    }
                }
            }
        };
        val entry = session.settings.getEnableOverlays()
        entry.addObserver(observer);

        stateObservable = entry
        stateListener = observer
        this.session = session

        EventBus.subscribeWithCode(172) {
            if (AppGlobals.isRunning()) {
                restoreOverlays()
            }
        }.addTo(disposables)

        EventBus.subscribeWithCode(171) {
            // Events that are not OverlayIdEvent are ignored, as are ids that already have an
            // overlay.
            val event = it as? OverlayIdEvent ?: return@subscribeWithCode
            val id = event.id;
            if (overlays.get(id) != null) {
                return@subscribeWithCode
            }
            val contact = getContact(id) ?: return@subscribeWithCode
            // Uses the current time as the creation time and -1, -1 to ask addOverlay for
            // automatic placement.
            addOverlay(contact, Date(), -1, -1);
            this.session?.analytics?.let {
                val count = overlays.size
                val event = InternalEvent("overlay_activator")
                event.putProperty("method", "talk_screen")
                event.putProperty("type", AnalyticsUtils.contactTypeName(contact))
                event.putProperty("total_overlays", count)
                it.logEvent(OverlayBundleWrapper(event))
            }
            // Saves the enlarged set.
            onOverlayDismissed()
        }.addTo(disposables)

        // Set only after startup completes, so isRunning stays false and refreshStyles does
        // nothing while startup is deferred.
        sRunning = true
        running = this
    }

    /**
     * Builds one full-width window at the top of the screen, with its height taken from a
     * dimension resource. Below API 26 it uses TYPE_PHONE, otherwise TYPE_APPLICATION_OVERLAY. The
     * window and both remove views start hidden until a drag begins.
     */
    private fun addDragTarget() {
        val session = this.session ?: return

        val type = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        dragTargetView = session.clock.inflate(this, session.audioState, R.layout.overlay_drag_target, null, false);
        removeTextView = dragTargetView?.findViewById(R.id.remove_text);
        removeImageView = dragTargetView?.findViewById(R.id.remove_image);

        // Not focusable and not touch-modal, so touches outside the strip go to the app
        // underneath.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP;
        params.height = ListViews.getDimensionPixelSize(R.dimen.overlay_drag_target_height)
        windowManager?.addView(dragTargetView, params)

        removeTextView?.visibility = View.INVISIBLE;
        removeImageView?.visibility = View.INVISIBLE;
        dragTargetView?.visibility = View.INVISIBLE;
    }

    /**
     * Example: if the display size call leaves y at 2000 and the bottom margin is 200, the first
     * candidate is y = 1800 at the left margin. If an overlay sits exactly there, the step margin
     * (say 100) moves the candidate to 1700, and the check repeats. Only exact coordinate matches
     * count, so an overlay moved slightly does not block a slot.
     */
    private fun addOverlay(contact: Contact, created: Date, lastX: Int, lastY: Int) {
        var x = lastX
        var y = lastY
        val session = this.session ?: return

        // No stored position: stack new overlays upwards from the bottom left corner
        if (x == -1 && y == -1) {
            // If windowManager is null, the point stays at 0, 0 and y goes negative after the
            // margin is subtracted.
            val point = Point(0, 0);

            windowManager?.let { it.getDisplaySize(point) };

            point.y -= ListViews.getDimensionPixelSize(R.dimen.overlay_initial_bottom_margin);
            point.x = ListViews.getDimensionPixelSize(R.dimen.overlay_initial_left_margin);

            while (true) {
                var found = true
                for ((_, value) in overlays) {
                    if (value.x == point.x && value.y == point.y) {
                        found = false
                        break
                    }
                }
                if (found) {
                    break
                }
                point.y -= ListViews.getDimensionPixelSize(R.dimen.overlay_initial_margin);
            }
            x = point.x;
            y = point.y;
        }
        try {
            // The drag target is created lazily with the first overlay and kept until onDestroy.
            if (dragTargetView == null) {
                addDragTarget();
            }
            val overlay = Overlay(session, this, windowManager, this, contact, created, x, y);
            overlays.put(contact.id.orEmpty(), overlay);
        } catch (ex: WindowManager.BadTokenException) {
            session.radioState.logError("(XOLO) Exception creating overlay", ex);
        }
    }

    /**
     * Removes the overlay from the map before destroying it, so the logged total and the saved set
     * exclude it. opened_value is the whole number of seconds it was open: 90 500 ms gives 90.
     */
    private fun dismissOverlay(ov: Overlay, method: String) {
        val session = this.session ?: return
        overlays.remove(ov.contact.id);
        ov.destroy();

        session.analytics.let {
            val count = overlays.size;
            val diff = (Date().time - ov.created.time) / 1000;
            val event = InternalEvent("overlay_dismissed")
            event.putProperty("opened_value", diff)
            event.putProperty("type", AnalyticsUtils.contactTypeName(ov.contact))
            event.putProperty("method", method)
            event.putProperty("total_overlays", count)
            it.logEvent(OverlayBundleWrapper(event))
        }

        onOverlayDismissed();
    }

    /**
     * Destroys every overlay without rewriting the saved state, so a later restoreOverlays can
     * bring them back.
     */
    private fun clearOverlays() {
        for ((_, value) in overlays) {
            value.destroy();
        }
        overlays.clear();
    }

    /**
     * Runs on the polling thread and posts all view changes to the main handler. An incoming
     * message takes precedence over an outgoing one for the level, which is divided by 30: a raw
     * value of 15 gives 0.5. The incoming contact's overlay gets channel 0, the outgoing contact's
     * gets 1, and all others are reset.
     */
    private fun updateActiveTalk() {
        val session = this.session ?: return
        val messages = session.channelState
        val incomingMessage = messages?.history
        val outgoingMessage = messages?.outgoingMessage
        var level = 0.0f;
        if (incomingMessage != null) {
            level = incomingMessage.getKind().toFloat()
        } else if (outgoingMessage != null) {
            level = outgoingMessage.level.toFloat()
        }
        level /= 30.0f
        for (pair in overlays) {
            val overlay = pair.value;
            if (overlay.contact.id == (incomingMessage?.contact as Contact?)?.id) {
                handler?.post(OverlayLevelTask(0, level, overlay));
            } else if (overlay.contact.id == (outgoingMessage?.contact as Contact?)?.id) {
                handler?.post(OverlayLevelTask(1, level, overlay));
            } else {
                handler?.post(OverlayResetLevelTask(overlay));
            }
        }
    }

    /**
     * Posts status 0 for the incoming contact's overlay, 1 for the outgoing contact's and 2 for
     * every other overlay.
     */
    private fun updateVisibleOverlays() {
        val session = this.session ?: return
        val messages = session.channelState
        val incomingMessage = messages?.history
        val outgoingMessage = messages?.outgoingMessage
        for (pair in overlays) {
            val overlay = pair.value;
            if (overlay.contact.id == (incomingMessage?.contact as Contact?)?.id) {
                handler?.post(OverlayStatusTask(0, overlay));
            } else if (overlay.contact.id == (outgoingMessage?.contact as Contact?)?.id) {
                handler?.post(OverlayStatusTask(1, overlay));
            } else {
                handler?.post(OverlayStatusTask(2, overlay));
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions and the listener are released first, so no event can recreate overlays
        // while teardown runs.
        disposables.dispose();
        SeldezoBaseApplication.removeListener(listener);
        clearOverlays();
        // A drag target whose addView threw was never attached and has no parent.
        dragTargetView?.takeIf { it.parent != null }?.let { windowManager?.removeView(it) }
        dragTargetView = null
        stateListener?.let { stateObservable?.removeObserver(it) };
        stateListener = null
        stateObservable = null
        sRunning = false;
        // Cleared so refreshStyles stops reaching this instance.
        running = null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Only the overlay windows are removed; the subscriptions, the saved state and the drag
        // target stay in place.
        clearOverlays();
    }

    @SuppressLint("InflateParams")
    override fun onOverlayPressed(overlay: Overlay) {

        // The press is treated as overlapping only when both screen rects exist and intersect. The
        // tick vibrates only on the change from not overlapping to overlapping.
        val remove = getScreenRect(removeImageView);
        val removeContact = getScreenRect(overlay.view);
        val overlapping = remove != null && removeContact != null && Rect.intersects(remove, removeContact);
        if (overlapping) {
            if (!this.overlapping) {
                VibratorHelper.vibrateTick();
            }
            removeTextView?.visibility = View.VISIBLE;
            removeImageView?.visibility = View.INVISIBLE;
            dragTargetView?.visibility = View.VISIBLE;
        } else {
            removeTextView?.visibility = View.INVISIBLE;
            removeImageView?.visibility = View.VISIBLE;
            dragTargetView?.visibility = View.VISIBLE;
        }
        this.overlapping = overlapping;
    }

    override fun onOverlayReleased(overlay: Overlay) {
        val remove = getScreenRect(removeImageView);
        val removeContact = getScreenRect(overlay.view);
        val overlapping = remove != null && removeContact != null && Rect.intersects(remove, removeContact);
        if (overlapping) {
            // Dismissal is posted to the main handler, while the target is hidden right away.
            handler?.post {
                overlay.stopTalking();
                dismissOverlay(overlay, "remove_target");
            }
        }
        removeTextView?.visibility = View.INVISIBLE;
        removeImageView?.visibility = View.INVISIBLE;
        dragTargetView?.visibility = View.INVISIBLE;
    }

    /**
     * Serializes every current overlay. If encoding fails, the error is logged and the previously
     * saved value stays.
     */
    override fun onOverlayDismissed() {
        val session = this.session ?: return
        val values = ArrayList<OverlayPersist>();
        for ((_, value) in overlays) {
            values.add(value.toPersist());
        }
        val state = OverlayState(values)

        try {
            var json = JsonCodec.toJson(state, OverlayState::class.java)
            session.client?.putString("key_overlay", json);
        } catch (ex: JsonException) {
            session.radioState.logError("(XOLO) exception persisting", ex);
        }
    }

    companion object {
        /**
         * True from the end of startOverlays until onDestroy.
         */
        private var sRunning = false

        val isRunning: Boolean
            get() = sRunning

        /** The started service, so a theme change can re-style its overlays. */
        private var running: OverlayService? = null

        /** Re-styles every shown overlay (theme change); nothing when the service is not started. */
        fun refreshStyles() {
            val service = running ?: return
            service.handler?.post { service.refreshOverlays() }
        }
    }
}
