/*
 * Shows a contact as a floating button in its own system window and turns touches on it into
 * push-to-talk taps, a long-press event or drags. The constructor adds the button window and then
 * a zero-size anchor window at 0,0, whose screen position converts raw touch coordinates into
 * layout coordinates. handleTouch follows one gesture from ACTION_DOWN to ACTION_UP or
 * ACTION_CANCEL, moving the window and notifying the listener as it goes. destroy removes both
 * windows and cancels the coroutine scope.
 */
package com.seldezo.ui.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import app.roster.Channel
import app.roster.Contact
import com.lanrinex.pocid.R
import com.seldezo.client.core.Contact as PttButton
import com.seldezo.client.core.packet.ChatEvent
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.input.SimulatedPttButton
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.ui.ContactNames
import com.seldezo.ui.ListViews
import com.seldezo.ui.VibratorHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date
import kotlin.math.abs

class Overlay(
    environment: OverlayEnvironment,
    context: Context,
    windowManager: WindowManager?,
    listener: OverlayListener,
    contact: Contact,
    created: Date,
    posX: Int,
    posY: Int
) {
    companion object {
        private val ORANGE_COLOR: Int = Color.parseColor("#FA9913")
        private val DIMMED_COLOR: Int = Color.parseColor("#99FFFFFF")
    }

    private val environment: OverlayEnvironment
    /**
     * A MainScope, so long-press jobs run on the main thread; destroy cancels it, which also
     * cancels a pending long press.
     */
    private var coroutineScope: CoroutineScope
    private var context: Context
    private val overlayManager: OverlayListener
    private var windowManager: WindowManager?
    private var status: OverlayStatus = OverlayStatus.RESTING

    /**
     * Null after destroy; each method that uses it checks for null first, so calls after destroy
     * do nothing.
     */
    private var button: OverlayButton? = null
    /**
     * Zero-size window placed at layout position 0,0; its screen location is the origin of the
     * button's layout coordinates.
     */
    private var anchorView: View? = null
    var contact: Contact
    private var pressTime: Long = 0
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * Set once the finger moves more than 20 px from the start point, and cleared only by the next
     * ACTION_DOWN.
     */
    private var dragged = false
    /**
     * The button's top-left screen position minus the touch point at ACTION_DOWN; adding it to a
     * later touch point keeps the same grab point under the finger.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    /**
     * Layout position relative to the anchor; starts at the constructor values, follows each drag,
     * and is what toPersist saves.
     */
    private var posX: Int = 0

    private var posY: Int = 0

    private var buttonScreenX: Int = 0

    private var buttonScreenY: Int = 0

    private var longPressJob: Job? = null
    val view: View?
        get() = button

    val x: Int
        get() = posX

    val y: Int
        get() = posY

    /**
     * Removes the button before the anchor and nulls both so a second call skips removal;
     * cancelling the scope keeps a pending long press from firing afterwards.
     */
    fun destroy() {
        if (button != null) {
            windowManager!!.removeView(button)
            windowManager!!.removeView(anchorView)
            button = null
            anchorView = null
        }

        coroutineScope.cancel()
    }

    /**
     * Acts only while the status is TALKING, and sends another press/release pair through the
     * toggle button rather than a separate stop signal.
     */
    fun stopTalking() {
        if (status == OverlayStatus.TALKING) {
            sendPttEvents()
        }
    }

    fun toPersist(): OverlayPersist {
        return OverlayPersist(
            contact.id.orEmpty(),
            posX,
            posY,
            created
        )
    }

    val created: Date

    fun setLevel(level: Float) {
        if (button != null) {
            button!!.setLevel(level)
        }
    }

    /**
     * Swaps the text color and background for the status and records it for stopTalking, even when
     * the button is gone. A later updateStyle call resets the text color without touching the
     * background.
     */
    fun setStatus(value: OverlayStatus) {
        var d: Drawable?
        when (value) {
            OverlayStatus.RECEIVING -> {
                if (button != null) {
                    button!!.setTextColor(Color.WHITE)
                }

                d = ResourcesCompat.getDrawable(context.resources, R.drawable.overlay_background_receiving, null)
                if (button != null) {
                    button!!.background = d
                }
            }

            OverlayStatus.TALKING -> {
                if (button != null) {
                    button!!.setTextColor(Color.WHITE)
                }

                d = ResourcesCompat.getDrawable(context.resources, R.drawable.overlay_background_talking, null)
                if (button != null) {
                    button!!.background = d
                }
            }

            OverlayStatus.RESTING -> {
                if (button != null) {
                    button!!.setTextColor(ORANGE_COLOR)
                }

                d = ResourcesCompat.getDrawable(context.resources, R.drawable.overlay_background, null)
                if (button != null) {
                    button!!.background = d
                }
            }
        }

        status = value
    }

    /**
     * Refreshes the label, the status icon on the left and a marker on the right, then the text
     * color and alpha. An admin contact gets the default-set icon, otherwise a favorite gets the
     * favorite icon, otherwise none; an admin that is also a favorite shows only the admin icon.
     */
    fun updateStyle() {
        val button = this.button
        if (button != null) {
            updateText()
            button.compoundDrawablePadding = ListViews.getDimensionPixelSize(R.dimen.contact_status_icon_size_overlay_padding)
            val contact = this.contact
            val iconButton = this.button
            if (iconButton != null) {
                val info = ContactNames.getStatusIcon(
                    contact, contact.status,
                    IconHelper.IconTheme.DEFAULT
                )
                val iconSize = ListViews.getDimensionPixelSize(R.dimen.contact_status_icon_size_overlay)
                val icon = IconHelper.IconFactory.loadDrawable(info.name, info.style, iconSize)
                val starIcon: Drawable?
                if (contact.isAdmin) {
                    starIcon = IconHelper.loadDrawable(
                        "ic_default_set",
                        IconStyle.ORANGE,
                        ContactNames.getLastSeenTime()
                    )
                } else if (contact.isFavorite) {
                    starIcon = IconHelper.loadDrawable(
                        "ic_favorite",
                        IconStyle.ORANGE,
                        ContactNames.getLastSeenTime()
                    )
                } else {
                    starIcon = null
                }

                iconButton.setCompoundDrawables(icon, null, starIcon, null)
            }


            // A Channel whose isEmpty is false is drawn in the dimmed color at 0.6 alpha; every
            // other contact uses orange at 0.9.
            val dimmed = contact is Channel && !contact.isEmpty
            if (dimmed) {
                button.setTextColor(DIMMED_COLOR)
                button.alpha = 0.6f
            } else {
                button.setTextColor(ORANGE_COLOR)
                button.alpha = 0.9f
            }
        }
    }

    /**
     * Builds a fresh toggle-mode PTT button bound to this contact and the current account, then
     * dispatches a pressed event followed by a released event, so one call is one complete tap. If
     * no key input handler is returned, the events are dropped.
     */
    private fun sendPttEvents() {
        val pttButton: PttButton = OverlayPttEvent(contact.id, contact.displayName)
        pttButton.addContact(0, environment.account?.id, contact.id)
        environment.radioState.logWarning("(XOLO) talking")

        val press = SimulatedPttButton(pttButton, ButtonEvent.State.PRESSED, 0)
        val release = SimulatedPttButton(pttButton, ButtonEvent.State.RELEASED, 0)

        val pttInputHandler = com.seldezo.client.core.Analytics
            .getKeyInputHandler()
        pttInputHandler?.dispatchButtonEvent(press, null)
        
        val pttInputHandler2 = com.seldezo.client.core.Analytics
            .getKeyInputHandler()
        pttInputHandler2?.dispatchButtonEvent(release, null)
    }

    private fun updateText() {
        if (button == null) {
            return
        }

        val name = ContactNames.getContactDisplayName(contact)
        button!!.text = name?.trim()
    }


    /**
     * Returns true only for ACTION_UP; down, move and cancel return false. Touches are ignored
     * after destroy.
     */
    private fun handleTouch(event: MotionEvent): Boolean {
        if (anchorView == null || button == null) {
            return false
        }

        // The long-press length is the system long-press timeout plus 350 ms; with a 500 ms
        // timeout, a hold must last 850 ms to count as long.
        val longPressLength = (350 + ViewConfiguration.getLongPressTimeout()).toLong()
        if (event.action == MotionEvent.ACTION_DOWN) {
            pressTime = System.currentTimeMillis()
            val px = event.rawX
            val py = event.rawY
            touchStartX = px
            touchStartY = py
            dragged = false

            // Example: a button at screen (300, 500) touched at raw (320, 520) gives a drag offset
            // of (-20, -20).
            val screenPos = IntArray(2)
            this.button!!.getLocationOnScreen(screenPos)

            buttonScreenX = screenPos[0]
            buttonScreenY = screenPos[1]

            dragOffsetX = (screenPos[0] - px)
            dragOffsetY = (screenPos[1] - py)

            if (longPressJob != null) {
                longPressJob?.cancel()
            }

            // Reports a long press unless the touch ends or turns into a drag first.
            longPressJob = coroutineScope.launch {
                delay(longPressLength)
                // Posts a fixed ChatEvent to the session hub; nothing is posted when no session is
                // available.
                environment.session?.post(ChatEvent(44, null, null, null, 1L))
            }
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val px = event.rawX
            val py = event.rawY

            // Euclidean distance from the touch start; moving 15 px right and 15 px down gives
            // about 21.2, which passes the 20 px threshold.
            val dist = Math.sqrt(
                (Math.pow((touchStartX - px).toDouble(), 2.0).toFloat() +
                        Math.pow((touchStartY - py).toDouble(), 2.0).toFloat()).toDouble()
            )
                .toFloat()
            if (!this.dragged && dist > 20f) {
                VibratorHelper.vibrateTick()
                dragged = true

                if (longPressJob != null) {
                    longPressJob?.cancel()
                }
            }


            val anchorXY = IntArray(2)
            if (anchorView != null) {
                anchorView!!.getLocationOnScreen(anchorXY)
            }

            val layout = button!!.layoutParams as WindowManager.LayoutParams

            // Continuing the example, a touch at (420, 600) gives screen position (400, 580); with
            // the anchor at (0, 24), the layout becomes (400, 556).
            val newXInt = (px + this.dragOffsetX).toInt()
            val newYInt = (py + this.dragOffsetY).toInt()


            // Before a drag starts, the window still follows the finger once the new position
            // differs from the start by a pixel; once dragged, it updates on every move.
            if (abs(newXInt - buttonScreenX) >= 1 || abs(newYInt - buttonScreenY) >= 1 ||
                this.dragged
            ) {
                layout.x = newXInt - anchorXY[0]
                layout.y = newYInt - anchorXY[1]

                posX = layout.x
                posY = layout.y

                windowManager!!.updateViewLayout(button, layout)

                // onOverlayPressed is sent on every move event after the drag begins, not only
                // once.
                if (this.dragged) {
                    overlayManager.onOverlayPressed(this)
                }

                button!!.setTextColor(Color.WHITE)
                button!!.alpha = 0.6f
            }
        } else if (event.action == MotionEvent.ACTION_UP) {
            if (longPressJob != null) {
                longPressJob?.cancel()
            }

            // A drag ends with the dismissed and released callbacks and sends no PTT events; a
            // non-drag sends a tap only if it ended before the long-press length, since by then
            // the long-press job has normally fired.
            if (this.dragged) {
                overlayManager.onOverlayDismissed()
                overlayManager.onOverlayReleased(this)
                updateStyle()
            } else {
                updateStyle()
                if (System.currentTimeMillis() - pressTime < longPressLength) {
                    sendPttEvents()
                }
            }

            return true
        } else if (event.action == MotionEvent.ACTION_CANCEL) {
            longPressJob?.cancel()
            updateStyle()
        }

        return false
    }

    init {
        // The window type depends on the SDK level: one value from Android O onward, another on
        // older releases.
        val overlayLayer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 2038 else 2002

        coroutineScope = MainScope()
        this.environment = environment
        this.context = context
        this.windowManager = windowManager
        overlayManager = listener
        this.posX = posX
        this.posY = posY
        this.contact = contact
        this.created = created

        button = OverlayButton(context)
        updateText()
        button!!.setTextSize(16f)
        button!!.setOnTouchListener { v: View?, event1: MotionEvent? ->
            handleTouch(
                event1!!
            )
        }
        button!!.setAlpha(0.9f)
        button!!.setBackgroundColor(Color.BLACK)

        val d = ResourcesCompat.getDrawable(context.resources, R.drawable.overlay_background, null)
        button!!.setBackground(d)
        button!!.setTextColor(ORANGE_COLOR)

        // getDisplaySize replaces the 1080 default with the real size; the maximum width is half
        // of x, so 1080 gives 540.
        val size = Point(1080, 0)
        if (windowManager != null) {
            windowManager.getDisplaySize(size)
        }

        button!!.setMaxWidth(size.x / 2)
        button!!.setMinWidth(ListViews.getDimensionPixelSize(R.dimen.overlay_minimum_width))
        button!!.setMaxLines(1)
        button!!.setSingleLine(true)
        button!!.setEllipsize(TextUtils.TruncateAt.MIDDLE)

        val padding = ListViews.getDimensionPixelSize(R.dimen.overlay_padding)
        button!!.setPadding(padding, padding, padding, padding)

        val params = WindowManager.LayoutParams(
            -2, -2, overlayLayer, 40,
            -3
        )
        params.gravity = 51
        params.x = posX
        params.y = posY

        this.windowManager!!.addView(button, params)

        anchorView = View(context)

        // Same type, flags and format as the button, but pinned at 0,0 with zero size, so it only
        // serves as the coordinate origin.
        val anchorParams = WindowManager.LayoutParams(
            -2, -2, overlayLayer, 40,
            -3
        )
        anchorParams.gravity = 51
        anchorParams.x = 0
        anchorParams.y = 0
        anchorParams.width = 0
        anchorParams.height = 0

        updateStyle()

        this.windowManager!!.addView(anchorView, anchorParams)
    }
}
