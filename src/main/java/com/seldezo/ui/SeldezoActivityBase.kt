/*
 * Gives every screen of the app shared behaviour. It shows short toast-like messages in a
 * PopupWindow anchored to the content view, tracks one current dialog, and wraps activity starts
 * so that failures are logged and a toast is shown instead of a crash. Lifecycle callbacks report
 * this screen to the global activity tracker (started, resumed, busy, volume control). Key presses
 * go to the app's key input handler before the platform sees them. Runtime permission requests are
 * staged through one stored callback. Most work is gated by hasDialog(), which is true only from
 * the first onCreate until finish() or onDestroy.
 */
package com.seldezo.ui

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.view.LayoutInflaterCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanrinex.pocid.R
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.PttButtonManager
import com.seldezo.core.AppState
import com.seldezo.core.Permissions
import com.seldezo.core.Permissions.PermissionCallback
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.buttons.KeyPttButton
import com.seldezo.platform.input.KeyInputHandler
import com.seldezo.pttbuttons.ButtonResult
import com.seldezo.ui.accessibility.AccessibilityState
import com.seldezo.ui.fontscale.FontScale
import com.seldezo.ui.navigation.ActivityResultCompatReceiver
import com.seldezo.ui.viewevents.ViewAttachListener
import com.seldezo.ui.viewmodel.AdvancedViewModelActivity
import app.device.StringHelpers
import app.device.WindowHelper
import app.events.Event
import settings.SettingObserver
import app.text2.Strings
import app.session.BooleanHolder
import java.lang.ref.WeakReference
import java.lang.reflect.Field

/**
 * Implements ItemActions so the application can push events to this screen: ensureInitialized
 * registers it as an application listener, onDestroy removes it, and setData reacts to the event
 * types it knows.
 */
@SuppressLint("Registered", "ObsoleteSdkInt")
open class SeldezoActivityBase : AdvancedViewModelActivity(), ItemActions {

    companion object {
        /**
         * Empty flag mask. The permission code compares the requested and pending masks against
         * it.
         */
        const val NO_FLAGS = 0

        /**
         * Shared by the close paths and by ToastAttachListener. Any throwable from dismissing is
         * swallowed, and the callback is still told in every case, even when the weak reference is
         * already cleared or dismiss fails, so onDismissed runs once per call.
         */
        private fun dismissPopupAndNotify(reference: WeakReference<PopupWindow>?, toastCallback: ToastCallback?) {
            try {
                val popup = reference?.get()
                popup?.dismiss()
            } catch (ignored: Throwable) {
            }
            toastCallback?.onDismissed()
        }

        /**
         * Fills a toast layout found by the ids text and icon. Either view may be missing, and
         * each present view is shown or hidden to match its content. The text is left-aligned only
         * when both an icon view and an icon exist; otherwise it is centred.
         */
        @JvmStatic

        @SuppressLint("RtlHardcoded")

        fun fillToastView(
            toastView: View,
            text: CharSequence?,
            icon: Drawable?
        ) {
            val textView = toastView.findViewById<TextView>(R.id.text)
            val imageView = toastView
                .findViewById<ImageView>(R.id.icon)
            if (textView != null) {
                // Clears only the horizontal gravity bits and keeps the vertical ones, then ORs in
                // the new horizontal value. For example, CENTER (0x11) masked with the inverted
                // 0x07 gives 0x10, and adding LEFT (0x03) yields 0x13.
                textView.gravity = textView.gravity and Gravity.HORIZONTAL_GRAVITY_MASK.inv() or if (imageView != null && icon != null) Gravity.LEFT else Gravity.CENTER_HORIZONTAL
                // Null or empty text collapses the text view with GONE, so an icon-only toast
                // takes no space for text.
                textView.visibility = if (!StringHelpers.isNullOrEmpty(text)) View.VISIBLE else View.GONE
                textView.text = text
            }
            if (imageView != null) {
                imageView.visibility = if (icon != null) View.VISIBLE else View.GONE
                imageView.setImageDrawable(icon)
            }
        }

        /**
         * Broadcast action built from the package name. The same string is the filter of each
         * screen's finish receiver in onCreate and the action sent by sendFinishBroadcast, so one
         * broadcast reaches every registered screen of this package.
         */
        @JvmStatic
        fun getFinishAction(): String {
            return SeldezoBaseApplication.getInstance().packageName + ".Finish"
        }
    }

    /**
     * Lets a caller drive a toast. A positive duration, the text and the icon replace the
     * arguments of showToast. onEventHandled returning true makes the toast show again.
     * setRetryListener receives the listener installed by showPopupView. onDismissed runs when the
     * popup closes.
     */
    interface ToastCallback {

        val text: CharSequence?
        val icon: Drawable?
        val duration: Int

        fun setRetryListener(retryListener: ToastRetryListener)
        fun onEventHandled(e: Event): Boolean
        fun onDismissed()
    }

    interface ToastRetryListener {
        fun onRetry()
    }

    /**
     * The single dialog this screen tracks. It is set by onDialogCreated and
     * showMicPermissionError. It is cleared by onDialogDismissed, releaseDialog and dismissDialog,
     * and only onDialogDismissed and dismissDialog also dismiss it.
     */
    @JvmField protected var currentDialog2: Dialog? = null

    /**
     * Becomes true on the first onCreate and false after super.onDestroy. Together with finishing
     * it decides hasDialog().
     */
    private var active = false

    /**
     * Nesting count for setBusy. Only the 0→1 and 1→0 changes notify the activity tracker, and
     * onDestroy forces it back to zero.
     */
    private var busyCount = 0

    /**
     * Backing field for isForeground(). onResume sets it and onPause clears it.
     * requestUserAuthentication refuses to run while it is false.
     */
    private var resumed = false

    /**
     * Set in onStart and cleared in onStop. isStarted() reads it.
     */
    private var started = false

    /**
     * Set at the start of finish() and never cleared. From then on hasDialog() is false, which
     * stops toasts, popups and key handling on a screen that is going away.
     */
    private var finishing = false

    /**
     * Guards ensureInitialized so the application listener is added only once per instance.
     */
    private var initialized = false

    /**
     * Observers of the light-theme and voice-volume settings. They are created in onCreate only
     * when null and removed and nulled in onDestroy, so each is added at most once per instance.
     */
    private var themeListener: SettingObserver? = null
    private var volumeListener: SettingObserver? = null

    // False while the device is in landscape orientation.
    private var portrait: Boolean = true

    /**
     * Each flag pairs a registration with the activity tracker with its undo. They stop a second
     * register on repeated lifecycle calls and let the matching callback know whether there is
     * anything to undo.
     */
    private var volumeControlRegistered = false
    private var visibleListenerRegistered = false
    private var resumeListenerRegistered = false

    /**
     * Last stream passed to setVolumeControlStream. The initial -1 makes the first real stream
     * from the audio router count as a change in updateVolumeStream.
     */
    private var volumeStream = -1

    // Set to true on light theme.
    private var lightTheme = false

    // Touch exploration state at the last check.
    private var nightMode = false

    // Font scale at the last check.
    private var fontScale = 0f

    /**
     * Receiver for the finish action. It stays null when the subclass opts out or registration
     * threw. unregisterFinishReceiver relies on that null to skip unregistering.
     */
    private var finishReceiver: BroadcastReceiver? = null

    // Time of the last permission request.
    private var lastRequestTime: Long = 0L

    // Callback for the pending permission request.
    private var permissionCallback: PermissionCallback? = null

    /**
     * The popup currently shown, held weakly so this field does not keep it from being
     * garbage-collected. It is always changed together with pendingCallback.
     */
    private var popupRef: WeakReference<PopupWindow>? = null

    /**
     * Callback of the popup in popupRef. Clearing it before a dismissal makes the popup's own
     * dismiss listener skip its onDismissed call.
     */
    private var pendingCallback: ToastCallback? = null

    /**
     * Monotonic milliseconds since boot, so the hour limit on permission requests is not affected
     * by changes to the wall clock.
     */
    private val clock: Long
        get() = SystemClock.elapsedRealtime()

    /**
     * Public entry to the protected onActivityResult, so code outside the class can hand this
     * screen a result that arrived by another route.
     */
    fun deliverActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Deliver the activity result to this activity
        onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Gate used throughout the class: true only after onCreate has marked the screen active and
     * before finish() has been called.
     */
    override fun hasDialog(): Boolean {
        return active && !finishing
    }

    override fun onDialogCreated(dialog: Dialog?) {
        currentDialog2 = dialog
    }

    /**
     * Hooks run by onRequestPermissionsResult when the matching permission is granted under the
     * request code it handles. Each does nothing unless a subclass overrides it.
     */
    protected open fun onFineLocationGranted() {

    }

    protected open fun onAccountsGranted() {

    }

    protected open fun onContactsGranted() {

    }

    protected open fun onPhoneNumbersGranted() {

    }

    protected open fun onPhoneStateGranted() {

    }

    protected open fun onStorageGranted() {

    }

    open override fun reset() {
        ItemActionsHelper.selectItem(this)
    }

    open override fun setActive2(active: Boolean) {
        ItemActionsHelper.setItemFlag(this, active)
    }

    open override fun setData(e: Event) {
        // Application events by type: 159 rebuilds the recents-screen task description and 109
        // re-reads the audio stream for the volume keys. Any other type is ignored.
        when (e.type2) {
            159 -> updateTaskDescription()
            109 -> updateVolumeStream()
        }
    }

    open override fun setText2(text: String?) {
        ItemActionsHelper.setItemText(this, text)
    }

    open override fun onShown() {
        ItemActionsHelper.resetItem(this)
    }

    @SuppressLint("InflateParams")
    private fun showToast(
        inText: CharSequence?,
        icon: Drawable?,
        duration: Int,
        callback: ToastCallback?
    ) {
        // The parameters are copied into vars so the code below can replace them. They are copied
        // again into vals before the anonymous callback captures them.
        var text: CharSequence? = inText
        var icon: Drawable? = icon
        var duration: Int = duration
        var callback: ToastCallback? = callback

        if (!hasDialog()) {
            return
        }
        // Off the main thread, the whole call is re-posted to the application with zero delay and
        // runs again on the main thread with the same arguments.
        if (mainLooper.thread.id != Thread.currentThread().id) {
            SeldezoBaseApplication.getInstance().postDelayedRunnable(Runnable { showToast(text, icon, duration, callback) }, 0)
            return
        }
        // Duration rules: a callback's positive duration overrides the argument, and anything
        // below 1 becomes 4000 ms. For example, showToastWithCallback passes 0; if the callback's
        // duration is also 0, the toast lasts 4000 ms.
        if (callback != null) {
            val callbackDuration = callback.duration
            if (callbackDuration > 0) {
                duration = callbackDuration
            }
        }
        if (duration < 1) {
            duration = 4000
        }
        // A PopupWindow needs an attached anchor. With no decor view yet, or with a content view
        // that has no window token, nothing is shown and nothing changes.
        val root: View = window.peekDecorView() ?: return
        val parent = root.findViewById<View>(android.R.id.content)
        if (parent == null || parent.windowToken == null) {
            return
        }
        // When a callback is present, its text and icon replace the arguments, even when they are
        // null.
        if (callback != null) {
            text = callback.text
            icon = callback.icon
        }
        // Inflation errors of any kind end the call without a toast. The layout root must be a
        // LinearLayoutEx because setAttachEvents is used on it below.
        val toastView = try {
            layoutInflater.inflate(R.layout.toast, null) as LinearLayoutEx
        } catch (ex: Throwable) {
            null
        }
            ?: return
        val toastText = text
        val toastIcon = icon
        val toastDuration = duration
        // Without a caller's callback, a stub supplies the resolved text, icon and duration,
        // handles no events and ignores retry and dismissal. This way the later code always has a
        // callback to store and compare.
        val validCallback = callback ?: object : ToastCallback {
            override val text: CharSequence?
                get() = toastText
            override val icon: Drawable?
                get() = toastIcon
            override val duration: Int
                get() = toastDuration

            override fun onEventHandled(e: Event): Boolean {
                return false
            }

            override fun setRetryListener(retryListener: ToastRetryListener) {}

            override fun onDismissed() {

            }
        }
        fillToastView(toastView, text, icon)
        // ToastEventListener finds the callback through this tag. The weak reference means the tag
        // alone does not keep the callback reachable.
        toastView.tag = WeakReference(validCallback)
        // The old popup and callback are taken out of the fields so the dismissCurrentPopup call
        // inside showPopupView finds nothing to close. The attach listener closes them later, 100
        // ms after the new toast attaches, so two toasts overlap briefly instead of leaving a gap.
        val oldPopupRef: WeakReference<PopupWindow>? = popupRef
        val oldCallback: ToastCallback? = pendingCallback
        popupRef = null
        pendingCallback = null
        toastView.setAttachEvents(ToastAttachListener(oldPopupRef, oldCallback, validCallback))
        showPopupView(toastView, duration, validCallback)
    }

    /**
     * Closes the popup shown over the activity, if any, telling its callback.
     */
    fun dismissPopups() {
        dismissCurrentPopup()
    }

    /**
     * The fields are cleared before dismissing. The popup's dismiss listener then sees
     * pendingCallback as null and does not notify, so dismissPopupAndNotify is the only source of
     * onDismissed.
     */
    private fun dismissCurrentPopup() {
        val popupRef = popupRef
        val pendingCallback = pendingCallback
        this.popupRef = null
        this.pendingCallback = null
        dismissPopupAndNotify(popupRef, pendingCallback)
    }

    /**
     * Per-toast listener for attach and detach. It closes the toast this one replaced, and while
     * the view is attached it keeps a ToastEventListener registered with the application so events
     * can re-show the toast.
     */
    private inner class ToastAttachListener(
        private val popupRef0: WeakReference<PopupWindow>?,
        private val oldCallback: ToastCallback?,
        private val callback: ToastCallback?
    ) : ViewAttachListener {
        private var listener: ItemActions? = null

        private var shown = false

        /**
         * The shown flag makes the old popup's delayed dismissal be scheduled on the first attach
         * only. listener being null marks a fresh attach, so after a detach and reattach an event
         * listener is registered again but the old popup is not dismissed a second time.
         */
        override fun onAttached(v: View) {
            val shown = shown
            if (listener == null) {
                if (!shown) {
                    this.shown = true
                    SeldezoBaseApplication.getInstance().postDelayedRunnable({
                        this.shown = true
                        dismissPopupAndNotify(popupRef0, oldCallback)
                    }, 100)
                }
                val eventListener = ToastEventListener(v)
                listener = eventListener
                SeldezoBaseApplication.addListener(eventListener)
            }
        }

        /**
         * Unregisters the event listener from the application and forgets it, so the next attach
         * creates a new one.
         */
        override fun onDetached(v: View) {
            SeldezoBaseApplication.removeListener(listener)
            listener = null
        }

        /**
         * Holds the toast view weakly. Being registered with the application therefore does not
         * keep the view reachable through this listener after the popup is gone.
         */
        private inner class ToastEventListener internal constructor(view: View) : ItemActions {
            private val viewRef: WeakReference<View> = WeakReference(view)

            /**
             * Runs only while the screen passes hasDialog. It reads the callback from the view's
             * tag. If that callback's onEventHandled returns true, the attach listener's callback
             * is shown again with duration 0, so the callback's own duration or 4000 ms applies.
             */
            override fun setData(e: Event) {
                if (hasDialog()) {
                    val view = viewRef.get()
                    val callbackRef = view?.tag
                    if (callbackRef is WeakReference<*>) {
                        val callback = callbackRef.get()
                        if (callback is ToastCallback) {
                            if (callback.onEventHandled(e)) {
                                showToast(null, null, 0, this@ToastAttachListener.callback)
                            }
                        }
                    }
                }
            }

            override fun setActive2(active: Boolean) {
                ItemActionsHelper.setItemFlag(this, active)
            }

            override fun refresh() {
                ItemActionsHelper.refreshItem(this)
            }

            override fun close2() {
                ItemActionsHelper.clickItem(this)
            }

            override fun onShown() {
                ItemActionsHelper.resetItem(this)
            }

            override fun reset() {
                ItemActionsHelper.selectItem(this)
            }

            override fun setText2(text: String?) {
                ItemActionsHelper.setItemText(this, text)
            }
        }
    }

    /**
     * Shows a prepared view as a popup at the bottom centre of the content view. It auto-dismisses
     * it after duration ms, stores it as the current popup with its callback, and gives the
     * callback a retry listener.
     */
    private fun showPopupView(
        toastView: View,
        duration: Int,
        callback: ToastCallback?
    ) {
        // Off the main thread, the call is re-posted with zero delay and runs again on the main
        // thread.
        if (mainLooper.thread.id != Thread.currentThread().id) {
            SeldezoBaseApplication.getInstance().postDelayedRunnable(Runnable { showPopupView(toastView, duration, callback) }, 0L)
            return
        }
        if (!hasDialog() || isFinishing) {
            return
        }
        // Stays null when there is no decor or content view or when showing throws. The fields
        // below are still updated then, so popupRef holds no popup while pendingCallback still
        // receives the callback.
        var weakRef: WeakReference<PopupWindow>? = null
        val topView = window.peekDecorView()
        if (topView != null && !isFinishing && hasDialog()) {
            val parent = topView.findViewById<View>(android.R.id.content)
            if (parent != null) {
                try {
                    // Tapping the popup closes it through dismissCurrentPopup, which clears both
                    // fields and calls onDismissed once.
                    toastView.setOnClickListener { view -> dismissCurrentPopup() }
                    val popup = PopupWindow(toastView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    popup.animationStyle = android.R.style.Animation_Toast
                    popup.showAtLocation(parent, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
                    // This notifies the pendingCallback field only while it still holds the
                    // callback this popup was shown with, and clears it so onDismissed runs once.
                    popup.setOnDismissListener {
                        val pendingCallback = pendingCallback
                        if (pendingCallback != null && pendingCallback === callback) {
                            pendingCallback.onDismissed()
                            this.pendingCallback = null
                        }
                    }
                    // DismissPopupRunnable receives the popup after duration ms. The weakRef is
                    // what lets the retry listener and dismissCurrentPopup find this popup later.
                    weakRef = WeakReference(popup)
                    SeldezoBaseApplication.getInstance().postDelayedRunnable(DismissPopupRunnable(popup), duration.toLong())
                } catch (ex: Throwable) {
                    // Any error while showing is logged as a warning with the exception's class
                    // and message. Execution continues to the bookkeeping below with weakRef still
                    // null.
                    AppState.getActiveLogger().logWarning("Can't show popup (" + ex.javaClass.name + "; " + ex.message + ")")
                }
            }
        }
        // Closes whatever popup is still recorded before recording the new one. On the showToast
        // path the fields were already emptied, so nothing is closed. A direct showPopup call
        // closes the previous popup here right away.
        dismissCurrentPopup()
        popupRef = weakRef
        pendingCallback = callback
        if (callback != null) {
            // Captures the reference just stored, so a later retry can tell whether this popup is
            // still the current one.
            val previousRef: WeakReference<PopupWindow>? = popupRef
            // A retry shows the toast again for 4000 ms with the current pendingCallback, but only
            // when the recorded popup is still the one from this call. A retry from another thread
            // is re-submitted to the application.
            callback.setRetryListener(object : ToastRetryListener {
                override fun onRetry() {
                    if (popupRef != null && previousRef != null) {
                        if (mainLooper.thread.id != Thread.currentThread().id) {
                            SeldezoBaseApplication.getInstance().submit(Runnable { onRetry() })
                        } else {
                            if (popupRef?.get() === previousRef.get()) {
                                showToast(null, null, 4000, pendingCallback)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Turns off the window animation style and the pending activity transition, so this screen
     * appears and closes without animation.
     */
    fun disableWindowAnimations() {
        window.setWindowAnimations(R.style.AnimationNone)
        overridePendingTransition(0, 0)
    }

    // region activity transitions
    override fun startActivity(intent: Intent, options: Bundle?) {
        // Both overloads with options go to the checked variants. A start that fails is then
        // logged and shown as an error toast instead of propagating.
        startActivityChecked(intent, options)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        startActivityForResultWithOptions(intent, requestCode, options)
    }
    // endregion activity transitions

    // region menu management

    fun addActionBarItem(item: MenuItem?, visible: Boolean, grayable: Boolean, imageId: String?) {
        // Convenience form that uses the app-bar icon style and no bounds listener.
        addActionBarButton(item, visible, grayable, imageId, IconStyle.APPBAR, null)
    }

    @SuppressLint("InflateParams")
    fun addActionBarButton(item: MenuItem?, visible: Boolean, grayable: Boolean,
                           imageId: String?, style: IconStyle?, listener: BoundsChangeListener?) {
        // An item that already has an action view is left alone, so calling this again for the
        // same item does not rebuild or replace the button.
        if (item == null || item.getActionView() != null) {
            return
        }
        val title = item.title
        val icon = item.icon
        val enabled = item.isEnabled
        val laoutXml: Int = R.layout.actionbar_button
        val layout = layoutInflater.inflate(laoutXml, null) as LinearLayoutEx
        val iconView = layout.findViewById<ImageViewEx>(R.id.actionbar_button_icon)!!
        val textView = layout.findViewById<TextView>(R.id.actionbar_button_text)!!
        // The title shows only when it is non-empty and visible is true. Otherwise the text view
        // is removed from the layout entirely, not hidden.
        if (title != null && title.isNotEmpty() && visible) {
            textView.text = title
        } else {
            layout.removeView(textView)
        }
        if (icon != null || imageId != null) {
            if (icon is RotatingDrawable) {
                icon.start()
            }
            // A named image through IconHelper takes priority over the item's own drawable. With
            // neither, the icon view is removed.
            if (imageId != null) {
                IconHelper.setIcon(iconView, imageId, style)
            } else {
                iconView.setImageDrawable(icon)
            }
            // grayable decides whether the icon view applies its disabled alpha.
            iconView.setApplyDisabledAlpha(grayable)
        } else {
            layout.removeView(iconView)
        }
        // The layout takes the menu item's id, so lookups and the click listener work with the
        // same id the menu uses.
        layout.setId(item.itemId)
        layout.setOnClickListener(MenuItemClickListener(item))
        layout.contentDescription = title
        TooltipCompat.setTooltipText(layout, title)
        layout.isEnabled = enabled
        layout.isFocusable = enabled
        layout.isClickable = enabled

        // A bounds listener gets a MenuItemAnchorListener on the layout's layout events, for code
        // that needs the button's position.
        if (listener != null) {
            layout.setLayoutEvents(MenuItemAnchorListener(listener, layout, item))
        }

        // Width wraps the content. Height comes from the theme dimension actionBarButtonWidth,
        // read through ListViews.
        val params = LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, ListViews.getThemeDimensionPixelSize(layout.context, R.attr.actionBarButtonWidth))
        layout.layoutParams = params
        item.actionView = layout
    }
    // endregion menu management

    // region start functionality

    protected fun startActivityChecked(intent: Intent, options: Bundle?): Boolean {

        // Returns true when the platform accepted the start and then tells ActivityTransitionTimer
        // to ignore the next transition. Any throwable is logged with the intent, an error_unknown
        // toast is shown through Svc, and false is returned.
        return try {

           super.startActivity(intent, options)
           ActivityTransitionTimer.getInstance().ignoreNextTransition()
           true

        } catch (ex: Throwable) {
            AppState.getActiveLogger()
                .logError(
                    "Failed to start an activity [" + intent.toString() + "]", ex
                )
            Svc.showToast(AppGlobals.getStrings().getString("error_unknown"), null)
            false
        }
    }

    /**
     * Same failure handling as startActivityChecked, but without options and without telling
     * ActivityTransitionTimer to ignore the next transition.
     */
    protected open fun startActivityForResultChecked(intent: Intent, requestCode: Int): Boolean {

        return try {

            super.startActivityForResult(intent, requestCode)
            true

        } catch (ex: Throwable) {

            AppState.getActiveLogger()
                .logError(
                    "Failed to start an activity [" + intent.toString() + "]", ex )
            Svc.showToast(AppGlobals.getStrings().getString("error_unknown"), null)
            false

        }
    }

    /**
     * Result-start path behind both startActivityForResult overrides. On success it tells
     * ActivityTransitionTimer to ignore the next transition, like startActivityChecked.
     */
    fun startActivityForResultWithOptions(intent: Intent, requestCode: Int, options: Bundle?): Boolean {

        return try {

            super.startActivityForResult(intent, requestCode, options)
            ActivityTransitionTimer.getInstance().ignoreNextTransition()
            true

        } catch (ex: Throwable) {

            AppState.getActiveLogger()
                .logError(
                    "Failed to start an activity [" + intent.toString() + "]", ex )
            Svc.showToast(AppGlobals.getStrings().getString("error_unknown"), null)
            false

        }
    }
    // endregion start functionality

    protected open fun onBusyChanged() {}

    /**
     * While the screen passes hasDialog, runs the startup hooks in a fixed order: onBeforeStartup,
     * then onStartupComplete.
     */
    open override fun close2() {
        if (hasDialog()) {
            onBeforeStartup()
            onStartupComplete()
        }
    }

    protected open fun onBeforeStartup() {}

    protected open fun onStartupComplete() {}

    /**
     * Dismisses the tracked dialog and clears the field. An IllegalArgumentException from dismiss
     * is ignored, so the field is cleared even then.
     */
    override fun onDialogDismissed() {
        val dialog = currentDialog2 ?: return
        try {
            dialog.dismiss()
        } catch (ignored: IllegalArgumentException) {
        }
        currentDialog2 = null
    }

    override fun getCurrentDialog(): Dialog? {
        return currentDialog2
    }

    /**
     * Forgets the tracked dialog without dismissing it, and only when the argument is that same
     * instance. Any other dialog leaves the field unchanged.
     */
    protected fun releaseDialog(dialog: Dialog?) {
        val current = currentDialog2
        if (current != null && dialog === current) {
            currentDialog2 = null
        }
    }

    protected open fun onPortraitChanged() {
        // Intentionally left blank
    }

    /**
     * Passes duration 0, so the callback's positive duration or 4000 ms applies. Any current popup
     * is closed and notified first.
     */
    fun showToastWithCallback(callback: ToastCallback?) {
        dismissCurrentPopup()
        showToast(null, null, 0, callback)
    }

    fun showToast(text: CharSequence?) {
        dismissCurrentPopup()
        dismissCurrentPopup()
        showToast(text, null, 4000, null)
    }

    fun showToastWithIcon(text: CharSequence?, icon: Drawable?) {
        dismissCurrentPopup()
        showToast(text, icon, 4000, null)
    }

    fun isBusy(): Boolean {
        return busyCount > 0
    }

    fun isDialogShowing2(): Boolean {
        return currentDialog2?.isShowing ?: false
    }

    fun isStarted(): Boolean {
        return started
    }

    /**
     * True between onResume and onPause.
     */
    fun isForeground(): Boolean {
        return resumed
    }

    /**
     * The screen shows in front (resumed), as MainActivity's foreground state reads it.
     */
    fun isForegroundVisible(): Boolean = isForeground()

    protected fun isPortrait(): Boolean {
        return portrait
    }

    /**
     * Nested busy counter. For example, setBusy(true) twice gives a count of 2 but reports
     * onActivityResumed only once; two setBusy(false) calls report onActivityPaused once, at 0.
     * setBusy(false) at 0 does nothing.
     */
    fun setBusy(busy: Boolean) {
        val global = AppGlobals.getActivityTracker()
        if (busyCount > 0 && !busy) {
            busyCount--
            if (busyCount == 0) {
                global.onActivityPaused(this)
                onBusyChanged()
                global.updateMode()
            }
        } else if (busy) {
            busyCount++
            if (busyCount == 1) {
                global.onActivityResumed(this)
                onBusyChanged()
                global.updateMode()
            }
        }
    }

    /**
     * From API 27 the activity methods are used: setTurnScreenOn gets showWhenLocked and
     * setShowWhenLocked gets showOverLock. Each call is logged if it throws. On every API level
     * the window flags built from the last three arguments are added when showOverLock is true and
     * cleared otherwise.
     */
    @TargetApi(27)

    fun setShowOverLockScreen(showOverLock: Boolean, showWhenLocked: Boolean, keepScreenOn: Boolean, unlockOnShown: Boolean) {
        val window = window ?: return
        if (Build.VERSION.SDK_INT >= 27) {
            try {
                setTurnScreenOn(showWhenLocked)
            } catch (ex: Throwable) {
                AppState.getActiveLogger().logError("Failed to turn the screen on", ex)
            }
            try {
                setShowWhenLocked(showOverLock)
            } catch (ex: Throwable) {
                AppState.getActiveLogger().logError("Failed to show when locked", ex)
            }
        }
        val flags: Int = WindowHelper.windowFlags(showWhenLocked, keepScreenOn, unlockOnShown)
        if (showOverLock) {
            window.addFlags(flags)
        } else {
            window.clearFlags(flags)
        }
    }

    /**
     * Returns nightMode, which onCreate and onResume set from the accessibility touch exploration
     * state.
     */
    fun isDarkTheme(): Boolean {
        return nightMode
    }

    fun isLightTheme(): Boolean {
        return lightTheme
    }

    /**
     * The only setter of lightTheme. recreateOnThemeChange and updateTaskDescription read the
     * value stored here.
     */
    fun setLightTheme(light: Boolean) {
        lightTheme = light
    }

    /**
     * Recreates the screen when the configured light-theme setting no longer matches the value
     * stored by setLightTheme, and only while the screen passes hasDialog.
     */
    fun recreateOnThemeChange() {
        if (hasDialog()) {
            val configValue = AppState.config.getLightTheme().value
            if (lightTheme != configValue) {
                AppState.getActiveLogger().logInfo("(THEME) Recreate " + javaClass.simpleName)
                recreate()
            }
        }
    }

    /**
     * The decision is left to FontScale.boost given the font scale recorded in onCreate, onResume
     * or onConfigurationChanged.
     */
    fun recreateOnFontBoostChange() {
        if (hasDialog() && FontScale.boost.shouldRecreate(this, fontScale)) {
            AppState.getActiveLogger().logInfo("(FONTBOOST) Recreate " + javaClass.simpleName)
            recreate()
        }
    }

    /**
     * Shows an arbitrary view with no callback, so no retry listener is set and closing it
     * notifies nobody.
     */
    fun showPopup(popupView: View, duration: Int) {
        showPopupView(popupView, duration, null)
    }

    open override fun refresh() {
        // Part of ItemActions: a refresh from the application rebuilds the task description.
        updateTaskDescription()
    }

    /**
     * A non-null view fills the app bar and is centred vertically. Null removes the custom view. A
     * screen without a support action bar only logs a warning.
     */
    fun actionBarSetCustomView(view: View?) {
        val bar = supportActionBar
        if (bar == null) {
            AppState.getActiveLogger().logWarning("Can't configure a custom app bar: an app bar is missing in " + javaClass.simpleName)
            return
        }
        if (view != null) {
            bar.setCustomView(view, ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL))
        } else {
            bar.setCustomView(null)
        }
    }

    fun setActionBarVisible(visible: Boolean) {
        val bar = supportActionBar ?: return
        if (visible) {
            bar.show()
        } else {
            bar.hide()
        }
    }

    /**
     * Acts only when the BaseDialog's alertDialog is the tracked dialog. It then clears the field
     * and dismisses and clears the BaseDialog. Any other dialog is ignored.
     */
    protected fun dismissDialog(dialog: BaseDialog?) {
        if (dialog == null) {
            return
        }
        if (currentDialog2 === dialog.alertDialog) {
            currentDialog2 = null
            dialog.dismissAndClear()
        }
    }

    /** Called right after this screen starts another activity; screens that track it override this. */
    protected open fun onLaunchingActivity() {
    }

    /**
     * While the screen is not finishing, the tracked dialog survives only if its decor view is
     * tagged with an enabled BooleanHolder. When finishing, it is always dismissed. The context
     * menu is closed in every case.
     */
    protected open fun dismissDialogs() {
        val isFinishing = isFinishing
        var dialogWanted = false
        if (!isFinishing) {
            val dialog = currentDialog2
            if (dialog != null) {
                val window = dialog.window
                if (window != null) {
                    val root = window.peekDecorView()
                    if (root != null) {
                        val onTop = root.tag
                        if (onTop is BooleanHolder) {
                            dialogWanted = onTop.isEnabled
                        }
                    }
                }
            }
            if (!dialogWanted) {
                onDialogDismissed()
            }
        } else {
            onDialogDismissed()
        }
        closeContextMenu()
    }

    protected open fun shouldShowLaunchDialog(): Boolean {
        // Subclasses return true to have onStart run ServiceConnector on the first start with
        // volume control registered.
        return false
    }

    override fun startActivity(intent: Intent) {
        // The plain overloads also go through the checked variants, so every start from this
        // screen catches and reports its failure.
        startActivityChecked(intent, null)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        startActivityForResultWithOptions(intent, requestCode, null)
    }

    /**
     * Refreshes the font scale each time. Orientation is read from the application's landscape
     * check, and onPortraitChanged runs only when the value actually flips.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        fontScale = FontScale.current(this)
        val newPortrait = !SeldezoBaseApplication.isLandscapeNow()
        if (newPortrait != portrait) {
            portrait = newPortrait
            onPortraitChanged()
        }
    }

    @SuppressLint("PrivateResource")
    override fun onCreate(savedInstanceState: Bundle?) {

        // Installed before super.onCreate, so this factory is in place before AppCompat sets up
        // its own and before any layout is inflated. An inflater accepts only one factory.
        LayoutInflaterCompat.setFactory2(LayoutInflater.from(this), SeldezoLayoutFactory(this))

        super.onCreate(savedInstanceState)

        fontScale = FontScale.current(this)

        // Each observer is created and added once per instance. onDestroy removes it and sets it
        // back to null.
        if (volumeListener == null) {
            val result = VolumeObserver(this)
            volumeListener = result
            AppState.config.getSetVoiceVolume().addObserver(result)
        }

        // The theme value is read once here and used for the bar colours and the back icon. Those
        // colours change only when the screen is created again.
        val light = AppState.config.getLightTheme().value
        if (usesThemeListener() && themeListener == null) {
            val result = SessionOptions(this)
            themeListener = result
            AppState.config.getLightTheme().addObserver(result)
        }

        // On API 23+ the status bar takes the light or dark colour. The light-status-bar bit is
        // set or cleared to match, so the icons stay readable. Failures are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val statusColor: Int = ContextCompat.getColor(this, if (light) R.color.system_bar_light else R.color.system_bar_dark)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val window = window
                if (window != null) {
                    try { window.statusBarColor = statusColor
                    } catch (ignored: Throwable) {}
                    try {
                        val decorView = findViewById<View>(android.R.id.content)
                        if (decorView != null) {
                            val flags = decorView.systemUiVisibility
                            // OR adds the light flag and AND with the inverted flag removes it.
                            // Every other visibility bit is kept.
                            decorView.systemUiVisibility = if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                        }
                    } catch (ignored: Throwable) {
                    }
                }
            }

            // On API 26+ the navigation bar gets the same treatment with its own colour and light
            // flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val navigationColor: Int = ContextCompat.getColor(this, if (light) R.color.navigation_bar_light else R.color.navigation_bar_dark)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val window = window
                    if (window != null) {
                        window.navigationBarColor = navigationColor
                        val decorView = findViewById<View>(android.R.id.content)
                        if (decorView != null) {
                            val flags = decorView.systemUiVisibility
                            decorView.systemUiVisibility = if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                        }
                    }
                }
            }
        }

        // The AppCompat back arrow is tinted with SRC_ATOP in the app-bar icon colour for the
        // current theme. It is set only when an action bar exists.
        val drawableId: Int =
            R.drawable.abc_ic_ab_back_material
        val iconDrawable = ContextCompat.getDrawable(this, drawableId)
        val color: Int =
            ContextCompat.getColor(this, if (light) R.color.ic_appbar_dark else R.color.ic_appbar_light)
        if (iconDrawable != null) {
            val bar = supportActionBar
            if (bar != null) {
                iconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                bar.setHomeAsUpIndicator(iconDrawable)
            }
        }

        updateTaskDescription()

        // Initial orientation comes from the resource configuration. A missing configuration
        // counts as portrait.
        val resources = resources
        val configuration: Configuration? = resources?.configuration
        val landscape = configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        portrait = !landscape

        nightMode = AccessibilityState.getInstance().isTouchExplorationActive()

        // Only on the first creation of this instance: registers the finish receiver unless the
        // subclass opts out, and adds the screen as an application listener. If registerReceiver
        // throws, the field is reset to null so onDestroy does not unregister it.
        if (!active) {
            active = true
            if (shouldRegisterFinishReceiver() && finishReceiver == null) {
                val receiver = SeldezoActivityCloseReceiver(this)
                finishReceiver = receiver
                val filter = IntentFilter(getFinishAction())
                try {
                    registerReceiver(receiver, filter)
                } catch (ignored: Throwable) {
                    finishReceiver = null
                }
            }
            ensureInitialized()
        }

        // Screens that opt in register once with the activity tracker and point the hardware
        // volume keys at the audio router's current stream.
        if (!volumeControlRegistered && shouldRegisterVolumeControl() && hasDialog()) {
            volumeControlRegistered = true
            AppGlobals.getActivityTracker().registerActivity(this)
            val router = Analytics.getAudioRouter()
            if (router != null) {
                volumeStream = router.getVolume()
                setVolumeControlStream(volumeStream)
            }
        }

        // The tracker's locked state follows multi-window mode. It is false below API 24.
        AppGlobals.getActivityTracker().setLocked(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInMultiWindowMode else false)
    }

    /**
     * Cleanup in order: application listener, popup, dialogs, setting observers, the platform's
     * onDestroy, the active flag, the finish receiver, then the tracker. The volume-control
     * unregister is deferred 100 ms through RegisterActivityRunnable.
     */
    override fun onDestroy() {
        SeldezoBaseApplication.removeListener(this)
        dismissCurrentPopup()
        dismissDialogs()

        volumeListener?.let {
            AppState.config.getSetVoiceVolume().removeObserver(it)
            volumeListener = null
        }

        themeListener?.let {
            AppState.config.getLightTheme().removeObserver(it)
            themeListener = null
        }

        super.onDestroy()

        active = false

        unregisterFinishReceiver()

        if (volumeControlRegistered) {
            volumeControlRegistered = false
            AppGlobals.getUiRunner().submitDelayed(RegisterActivityRunnable(this), 100)
        }

        // An unbalanced busy count is dropped to zero. The tracker then hears a pause, so it does
        // not keep counting a destroyed screen as busy.
        if (busyCount > 0) {
            busyCount = 0
            onBusyChanged()
            AppGlobals.getActivityTracker().onActivityPaused(this)
        }
    }

    /**
     * Key presses go to the app's key input handler first. HANDLED and SHOULD_DEFER consume the
     * key, and IGNORED returns false without calling the platform. Only other results reach super,
     * whose IllegalStateException is logged and treated as unhandled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val input = Analytics.getKeyInputHandler()
        if (!hasDialog() || input == null) {
            return false
        }
        when (input.onKeyEvent(event)) {
            ButtonResult.HANDLED,
            ButtonResult.SHOULD_DEFER -> return true
            ButtonResult.IGNORED -> return false
            else -> {
                return try {
                    super.onKeyDown(keyCode, event)
                } catch (ex: IllegalStateException) {
                    AppState.getActiveLogger().logError("Activity.onKeyDown threw an exception", ex)
                    false
                }
            }
        }
    }

    /**
     * Same routing as onKeyDown, with hasDialog checked again before super.onKeyUp, since the
     * handler ran in between.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val input = Analytics.getKeyInputHandler()
        if (!hasDialog() || input == null) {
            return false
        }
        when (input.onKeyEvent(event)) {
            ButtonResult.HANDLED,
            ButtonResult.SHOULD_DEFER -> return true
            ButtonResult.IGNORED -> return false
            else -> {
                return if (hasDialog()) {
                    try {
                        super.onKeyUp(keyCode, event)
                    } catch (ex: IllegalStateException) {
                        AppState.getActiveLogger().logError("Activity.onKeyUp threw an exception", ex)
                        false
                    }
                } else {
                    false
                }
            }
        }
    }

    /**
     * A repeated key that has a push-to-talk assignment is swallowed. The headset hook checks the
     * controller, other media keys check the media mapping, and all other keys check the key
     * assignments. With no client, nothing is assigned. A throw from super also counts as handled.
     */
    override fun onKeyMultiple(keyCode: Int, count: Int, event: KeyEvent?): Boolean {
        val fixedKeyCode = KeyPttButton.normalizeKeyCode(keyCode)
        var ptt: Any? = null
        if (AppGlobals.getClient() != null) {
            val assignments: PttButtonManager = AppGlobals.getPttButtons()
            if (KeyPttButton.isMediaKeyCode(fixedKeyCode)) {
                if (KeyPttButton.isHeadsetHookKey(fixedKeyCode)) {
                    ptt = assignments.getController()
                } else {
                    ptt = assignments.getMapping(fixedKeyCode)
                }
            } else {
                ptt = assignments.getKeyAssignment(fixedKeyCode)
            }
        }
        if (ptt != null) {
            AppState.getActiveLogger().logInfo("Ignore multi press")
            return true
        }
        return try {
            super.onKeyMultiple(fixedKeyCode, count, event)
        } catch (ignored: Throwable) {
            true
        }
    }

    /**
     * Undoes the tracker registration made in onResume 100 ms later through
     * ActivityRegisterRunnable, then tells the transition timer the screen paused.
     */
    override fun onPause() {
        super.onPause()
        resumed = false
        if (resumeListenerRegistered) {
            resumeListenerRegistered = false
            AppGlobals.getUiRunner().submitDelayed(ActivityRegisterRunnable(this), 100)
        }
        ActivityTransitionTimer.getInstance().onPause()
    }

    /**
     * Results for request code 1000 are folded into granted and rejected flag masks and passed to
     * the one stored callback. Results for every other code go to the platform.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 1000) {
            var grantedFlags = 0
            var rejectedFlags = 0
            if (permissions != null && grantResults != null) {
                // Only pairs present in both arrays are read, so arrays of different length cannot
                // cause an index error.
                for (i in 0 until Math.min(permissions.size, grantResults.size)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantedFlags = grantedFlags or Permissions.getPermissionFlag(permissions[i])
                        // Camera and audio grants still add their flags to the mask but have no
                        // hook to call.
                        if (permissions[i] == Manifest.permission.CAMERA
                            || permissions[i] == Manifest.permission.RECORD_AUDIO
                        ) {
                            continue
                        }
                        when (permissions[i]) {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                                onStorageGranted()
                            }
                            Manifest.permission.READ_PHONE_STATE -> {
                                onPhoneStateGranted()
                            }
                            Manifest.permission.READ_PHONE_NUMBERS -> {
                                onPhoneNumbersGranted()
                            }
                            Manifest.permission.READ_CONTACTS -> {
                                onContactsGranted()
                            }
                            Manifest.permission.GET_ACCOUNTS -> {
                                onAccountsGranted()
                            }
                            Manifest.permission.ACCESS_FINE_LOCATION -> {
                                onFineLocationGranted()
                            }
                        }
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        rejectedFlags = rejectedFlags or Permissions.getPermissionFlag(permissions[i])
                    }
                }
            }
            // The callback is cleared before it is called. It fires once, and a request it starts
            // from inside can store a new callback.
            val callback: PermissionCallback? = permissionCallback

            if (callback != null) {
                permissionCallback = null
                callback.onPermissionResult(grantedFlags, rejectedFlags)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * A failing super.onResume is logged, and the rest of the method still runs.
     */
    override fun onResume() {
        try {
            super.onResume()
        } catch (t: Throwable) {
            AppState.getActiveLogger().logError("Can't resume the activity", t)
        }
        fontScale = FontScale.current(this)
        resumed = true
        // The stored touch-exploration state is flipped only when it differs from the current
        // state, so onNightModeChanged fires once per change.
        val touchExplorationActive = AccessibilityState.getInstance().isTouchExplorationActive()
        if (nightMode != touchExplorationActive) {
            nightMode = !nightMode
            onNightModeChanged(nightMode)
        }
        SeldezoBaseApplication.getInstance().scheduleAutoHide()
        // The tracker registration happens on the first resume after each pause. The volume stream
        // is re-read on every resume, because the route may have changed while paused.
        if (shouldRegisterVolumeControl() && resumed) {
            if (!resumeListenerRegistered) {
                resumeListenerRegistered = true
                AppGlobals.getActivityTracker().onActivityCreated(this)
            }
            updateVolumeStream()
        }
        ActivityTransitionTimer.getInstance().onResume()
    }

    /**
     * A screen that opts into volume control reports its start once. If it is busy and is now the
     * only started screen, onBusyChanged runs. shouldShowLaunchDialog is checked here too.
     */
    override fun onStart() {
        super.onStart()
        started = true
        if (!visibleListenerRegistered && shouldRegisterVolumeControl()) {
            visibleListenerRegistered = true
            val global = AppGlobals.getActivityTracker()
            global.onActivityStarted(this)
            if (busyCount > 0 && global.startedCount == 1) {
                onBusyChanged()
            }
            if (shouldShowLaunchDialog()) {
                ServiceConnector().start(this, false)
            }
        }
    }

    /**
     * Undoes the start report from onStart. If the screen is still busy and no screen is started,
     * onBusyChanged runs.
     */
    override fun onStop() {
        super.onStop()
        started = false
        if (visibleListenerRegistered) {
            visibleListenerRegistered = false
            val global = AppGlobals.getActivityTracker()
            global.onActivityStopped(this)
            if (busyCount > 0 && global.startedCount == 0) {
                onBusyChanged()
            }
        }
    }

    /**
     * The tracker's locked state and mode are updated only when the multi-window state really
     * changes. Each change is logged.
     */
    open override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        val global = AppGlobals.getActivityTracker()
        if (global.isLocked != isInMultiWindowMode) {
            global.setLocked(isInMultiWindowMode)
            AppState.getActiveLogger()
                .logInfo(
                    "Multi window mode " + (if (isInMultiWindowMode) "active" else "inactive") )
            global.updateMode()
        }
    }

    /**
     * Any touch or key restarts the application's auto-hide timer.
     */
    override fun onUserInteraction() {
        SeldezoBaseApplication.getInstance().scheduleAutoHide()
    }

    protected open fun onNightModeChanged(nightMode: Boolean) {

    }

    // region content view
    override fun setContentView(view: View) {
        // Each setContentView overload marks the window through WindowHelper after the content is
        // set.
        super.setContentView(view)
        WindowHelper.markRealWearWindow(window)
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        super.setContentView(layoutResID)
        WindowHelper.markRealWearWindow(window)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        super.setContentView(view, params)
        WindowHelper.markRealWearWindow(window)
    }
    // endregion content view

    protected open fun usesThemeListener(): Boolean {
        // Subclasses return true to have onCreate observe the light-theme setting with
        // SessionOptions.
        return false
    }

    override fun onBackPressed() {

        // On API 29+, when this screen is the root of its task, back finishes it with its exit
        // transition instead of the default handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isTaskRoot()) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Result route through a local broadcast. The action is named after this class, and a receiver
     * for it is registered with LocalBroadcastManager. The action and request code travel as
     * extras, and finish() in the started screen sends the result back below API 21.
     */
    protected fun startActivityWithResultBroadcast(targetIntent: Intent, requestCode: Int): Boolean {
        val action = javaClass.name + "_SEND_RESULT"
        val filter = IntentFilter(action)
        // The result comes back as a local broadcast to this receiver
        val manager = LocalBroadcastManager.getInstance(this)
        val receiver = ActivityResultCompatReceiver(this, requestCode)
        manager.registerReceiver(receiver, filter)
        targetIntent.putExtra("com.seldezo.ui.navigation.ACTIVITY_REQUEST_CODE", action)
        targetIntent.putExtra("com.seldezo.ui.navigation.EXTRA_REQUEST_CODE", requestCode)
        return startActivityChecked(targetIntent, null)
    }

    protected fun sendFinishBroadcast() {
        sendBroadcast(Intent(getFinishAction()))
    }

    /**
     * Does nothing below API 21. Tablets get the app title with the launcher mipmap. Other devices
     * get the title, the icon bitmap from IconHelper and the app-bar colour for the stored theme.
     * Errors from setTaskDescription are logged.
     */
    protected fun updateTaskDescription() {
        val version = Build.VERSION.SDK_INT
        if (version < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        val isTablet: Boolean = SeldezoBaseApplication.getInstance().isTablet()
        if (isTablet) {
            val currentAppInfo = AppGlobals.getAppInfo()
            val title = currentAppInfo.getTitle()
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                try { setTaskDescription(ActivityManager.TaskDescription(title, R.mipmap.ic_launcher))
                } catch (ex: Throwable) {
                    AppState.getActiveLogger().logError("Failed to set task description", ex)
                }
            }
        } else {
            val currentAppInfo = AppGlobals.getAppInfo()
            val title = currentAppInfo.getTitle()
            var icon: Bitmap? = null
            icon = IconHelper.loadBitmap("icon", null, 0)
            val colorId: Int =
                if (lightTheme) R.color.action_bar_light else R.color.action_bar_dark
            val color = ContextCompat.getColor(this, colorId)
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                try { setTaskDescription(ActivityManager.TaskDescription(title, icon, color))
                } catch (ex: Throwable) {
                    AppState.getActiveLogger().logError("Failed to set task description", ex)
                }
            }
        }
    }

    /**
     * Idempotent: the first call adds the application listener, and later calls only return. The
     * result is true on every call.
     */
    protected fun ensureInitialized(): Boolean {
        if (!initialized) {
            initialized = true
            SeldezoBaseApplication.addListener(this)
        }
        return initialized
    }

    protected open fun shouldRegisterFinishReceiver(): Boolean {
        // Subclasses return false to skip the finish receiver in onCreate.
        return true
    }

    /**
     * Unregisters only a receiver that was actually registered, then forgets it, so a second call
     * does nothing.
     */
    protected fun unregisterFinishReceiver() {
        val receiver = finishReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            finishReceiver = null
        }
    }

    protected open fun shouldRegisterVolumeControl(): Boolean {
        // Subclasses return true to join the tracker's volume-control bookkeeping in onCreate,
        // onStart and onResume.
        return false
    }

    /**
     * Does nothing without an audio router or when the stream is unchanged. Otherwise it sets the
     * volume-key stream and logs the stream's name.
     */
    protected fun updateVolumeStream() {
        val router = Analytics.getAudioRouter() ?: return
        val newStream = router.getVolume()
        if (newStream == volumeStream) {
            return
        }
        volumeStream = newStream
        setVolumeControlStream(newStream)
        AppState.getActiveLogger().logInfo("(AUDIO) Volume stream type is " + router.getNameAt(newStream))
    }

    /**
     * Marks the screen as finishing, which makes hasDialog false. Below API 21, a screen started
     * through startActivityWithResultBroadcast also sends its result as a local broadcast.
     */
    override fun finish() {
        finishing = true

        // Reads the result code and data set by setResult from Activity's private fields by
        // reflection. They are copied into an intent carrying the caller's action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val action = intent?.getStringExtra("com.seldezo.ui.navigation.ACTIVITY_REQUEST_CODE")
            if (action != null) {

                fun getField(name: String): Field {
                    val field = Activity::class.java.getDeclaredField(name)
                    field.setAccessible(true)
                    return field
                }

                val mResultCode: Field = getField("mResultCode")
                val resultCode = mResultCode.get(this) as Int
                val mResultData: Field = getField("mResultData")
                var resultIntent = mResultData.get(this) as? Intent
                // With no result data, an empty intent carries the codes.
                if (resultIntent == null) {
                    resultIntent = Intent()
                }
                resultIntent.putExtra("com.seldezo.ui.navigation.ACTIVITY_RESULT_CODE", resultCode)
                // The original request code is echoed back. It is -1 when the launching intent
                // lacked it.
                resultIntent.putExtra("com.seldezo.ui.navigation.EXTRA_REQUEST_CODE",
                    intent?.getIntExtra("com.seldezo.ui.navigation.EXTRA_REQUEST_CODE", -1))
                resultIntent.action = action
                val manager = LocalBroadcastManager.getInstance(this)
                manager.sendBroadcast(resultIntent)
            }
        }
        super.finish()
    }

    /**
     * Replaces any non-pinned dialog with one explaining the microphone permission error. Its
     * positive button opens the app settings and its other button closes it. It does nothing when
     * hasDialog fails or the screen is finishing.
     */
    protected open fun showMicPermissionError() {
        if (!hasDialog() || isFinishing) {
            return
        }

        dismissDialogs()

        val s: Strings = AppGlobals.getStrings()
        val title = s.getString("mic_permission_error")
        val text = AppGlobals.getStrings().getString("mic_permission_error_info")
        val dialog = BaseDialog(true, true, true)
        dialog.setMessage(text)
        // The dialog becomes the tracked one, so onDialogDismissed and dismissDialogs can close it
        // later.
        this.currentDialog2 = dialog.createDialogWithView(this, title, null, false)
        val manager = s.getString("mic_permission_error_app_manager")
        dialog.setPositiveButton(manager, AppSettingsDialogClickListener(this, dialog))
        val close = s.getString("button_close")
        dialog.setNegativeButton(close, ConfirmDismissClickListener(dialog))
        dialog.showDialog()
        ListViews.tagDialogView(dialog.alertDialog, true)
    }

    protected open fun requestDefaultAccess(callback: PermissionCallback?) {
        // Requests the mask 4 without the one-hour limit.
        requestUserAuthentication(false, 4, callback)
    }

    /**
     * Returns true only when a system request was started. It needs API 23+ and a resumed screen.
     * A forceTwoStep request made within an hour of the last one returns false without asking.
     * Otherwise, a non-zero state mask for the flags is requested with permissionCallback stored.
     */
    fun requestUserAuthentication(forceTwoStep: Boolean, flags: Int, callback: PermissionCallback?) : Boolean {

        // Android Marshmallow or higher is required.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }

        // Activity must be resumed.
        if (!resumed) {
            return false
        }

        // On API 30+ 0x100 is requested only after 0x80 has been granted.
        val patchedFlags: Int
        // Example: on API 30 without fine location, flags 0x104 become (0x104 | 0x80) with 0x100
        // removed, which is 0x84. The 0x100 part is then asked for separately in
        // handleScreenPermissionResult.
        if ((Build.VERSION.SDK_INT >= 30) && (flags and 0x100) != NO_FLAGS && !Permissions.hasFineLocationPermission()) {
            patchedFlags = (flags or 0x80) and 0x100.inv()
        } else {
            patchedFlags = flags
        }

        val forceFlags: Int
        val permissions = Permissions()
        if (forceTwoStep) {
            // Don't ask again within an hour of the last request.
            val lastTime: Long = lastRequestTime
            // lastRequestTime of 0 means no earlier request. Otherwise a request within 3600000 ms
            // of it yields NO_FLAGS and nothing is asked.
            forceFlags = if (lastTime != 0L && lastTime + 3600000 > clock) {
                NO_FLAGS
            } else {
                permissions.getPermissionState(patchedFlags)
            }
        } else {
            forceFlags = permissions.getPermissionState(patchedFlags)
        }
        if (forceFlags != NO_FLAGS) {
            // Unchanged flags keep the caller's callback. Changed flags get a wrapper, so the
            // second step runs before the caller hears anything.
            permissionCallback = if ((patchedFlags == flags)) callback else {
                object : PermissionCallback {
                    override fun onPermissionResult(granted: Int, rejected: Int) {
                        handleScreenPermissionResult(callback, permissions, granted, rejected)
                    }
                }
            }
            // Recorded before the request is sent, so the one-hour limit counts from this request
            // even if it is never answered.
            lastRequestTime = clock

            permissions.requestPermission(this, forceFlags)
            return true
        }

        return false
    }

    /**
     * Second step after a changed request. When fine location is now granted and the screen passes
     * hasDialog, the caller's callback is stored again and 256 (0x100) is requested. Otherwise the
     * caller gets the first result with 0x100 added to the rejected mask.
     */
    fun handleScreenPermissionResult(callback: PermissionCallback?, p: Permissions, grantedFlags: Int, rejecterFlags: Int) {

        // If fine location has been granted, ask for the deferred 0x100 permission.

        if (Permissions.hasFineLocationPermission() && hasDialog()) {
            permissionCallback = callback
            lastRequestTime = clock
            p.requestPermission(this, 256)
        } else {
            callback?.onPermissionResult(grantedFlags, rejecterFlags or 0x100)
        }
    }

}
