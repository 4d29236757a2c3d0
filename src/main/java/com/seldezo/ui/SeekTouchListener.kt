/*
 * Decides whether a touch on a history row becomes seek-bar scrubbing or is left to the row's
 * gesture detector. The press is stored. Once the finger moves horizontally past the system touch
 * slop, scrubbing starts and the stored press is replayed to the seek bar, so the drag begins
 * where the finger went down. The return value follows the shared isScrubbing flag.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

class SeekTouchListener(val owner: DetailsHistoryController, val index: Int) : View.OnTouchListener {
    private val gestureDetector = owner.createGestureDetector(index)
    private val touchSlop = ViewConfiguration.get(owner.activity).scaledTouchSlop
    private var downEvent: MotionEvent? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val seekBarLocal = owner.seekBar
        if (seekBarLocal == null) {
            return owner.isScrubbing
        }
        val action = event.action
        // The gesture detector sees every event that gets this far, so long presses are still
        // detected during a possible scrub.
        gestureDetector.onTouchEvent(event)
        when (action) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                owner.seekBar?.isSelected = false
                owner.isScrubbing = false
                downEvent?.recycle()
                downEvent = null
            }
            MotionEvent.ACTION_DOWN -> {
                downEvent = MotionEvent.obtain(event)
                owner.canShareMore = false
                v.isSelected = true
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val downEventLocal = downEvent
                if (downEventLocal != null) {
                    if (abs(event.x - downEventLocal.x) > touchSlop) {
                        if (!owner.isScrubbing) {
                            owner.isScrubbing = true
                            owner.seekBar?.onTouchEvent(downEvent);
                        }
                        downEventLocal.recycle()
                        downEvent = null;
                    } else {
                        // Within the slop the event is consumed without scrubbing, so small
                        // jitters don't move the seek bar.
                        return true;
                    }
                } else if (!owner.isScrubbing) {
                    owner.isScrubbing = true;
                }
            }
        }
        return owner.isScrubbing
    }
}
