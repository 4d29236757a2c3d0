/*
 * Process-wide record of recent key input events, kept in insertion order in a linked list and
 * exposed as a MutableList that delegates to it. push appends, caps the list at 12 entries and can
 * schedule a one-shot prune of old entries. isHandled reports whether the newest handled first
 * press is more recent than the newest unhandled one. push, the prune and isHandled lock the
 * object itself.
 */
package com.seldezo.platform.input

import android.os.SystemClock
import com.seldezo.platform.timer.BackgroundTimer
import com.seldezo.pttbuttons.ButtonResult
import java.util.LinkedList

object PressBackstack : PressStack, MutableList<KeyInputEvent> {
    private val presses = LinkedList<KeyInputEvent>()
    private const val MAX_ENTRIES = 12
    private const val PRUNE_DELAY_MS = 800L

    override val size: Int
        get() = presses.size

    override fun push(press: KeyInputEvent, shouldClear: Boolean) {
        synchronized(this) {
            presses.add(press)
            // Only one entry is added per push, so dropping the oldest keeps the list at most 12
            // long.
            if (size > MAX_ENTRIES) {
                removeAt(0)
            }
            if (shouldClear) {
                val timer = BackgroundTimer()
                // After 800 ms, entries whose event time is more than 800 ms before
                // SystemClock.uptimeMillis are removed under the same lock. The timer is then
                // stopped so it runs once.
                timer.schedule(PRUNE_DELAY_MS, {
                    synchronized(this) {
                        val now = SystemClock.uptimeMillis()
                        removeAll { (now - it.event.eventTime) > PRUNE_DELAY_MS }
                    }
                    timer.stop()
                }, "prune_backstack")
            }
        }
    }

    /**
     * Scans from the end for the newest repeat-0 HANDLED entry and the newest NOT_HANDLED entry.
     * With indexes 4 and 2 the result is true; it is false when neither exists, since both stay
     * -1.
     */
    override fun isHandled(): Boolean {
        synchronized(this) {
            var lastHandled = -1
            val lastHandledIterator = presses.listIterator(presses.size)
            while (lastHandledIterator.hasPrevious()) {
                val press = lastHandledIterator.previous()
                if (press.repeatCount == 0 && press.state == ButtonResult.HANDLED) {
                    // After previous(), nextIndex() is the index of the entry just returned.
                    lastHandled = lastHandledIterator.nextIndex()
                    break
                }
            }

            var lastNotHandled = -1
            val lastNotHandledIterator = presses.listIterator(presses.size)
            while (lastNotHandledIterator.hasPrevious()) {
                val press = lastNotHandledIterator.previous()
                if (press.state == ButtonResult.NOT_HANDLED) {
                    lastNotHandled = lastNotHandledIterator.nextIndex()
                    break
                }
            }
            return lastHandled > lastNotHandled
        }
    }

    override fun toString(): String {
        if (isEmpty()) {
            return "Empty"
        }

        val stackString = StringBuilder("[\n")
        // All but the last entry end with a comma, and the last closes the bracket; an empty list
        // has already returned Empty.
        for (i in subList(0, size - 1)) {
            stackString.append(i.toString() + ",\n")
        }
        stackString.append(presses[size - 1].toString() + "\n]")
        return stackString.toString()
    }

    override fun contains(element: KeyInputEvent) = presses.contains(element)

    override fun containsAll(elements: Collection<KeyInputEvent>) = presses.containsAll(elements)

    override fun get(index: Int) = presses[index]

    override fun indexOf(element: KeyInputEvent) = presses.indexOf(element)

    override fun isEmpty() = presses.isEmpty()

    override fun iterator() = presses.iterator()

    override fun lastIndexOf(element: KeyInputEvent) = presses.lastIndexOf(element)

    override fun listIterator() = presses.listIterator()

    override fun listIterator(index: Int) = presses.listIterator(index)

    override fun subList(fromIndex: Int, toIndex: Int) = presses.subList(fromIndex, toIndex)

    override fun add(element: KeyInputEvent) = presses.add(element)

    override fun add(index: Int, element: KeyInputEvent) = presses.add(index, element)

    override fun addAll(elements: Collection<KeyInputEvent>) = presses.addAll(elements)

    override fun addAll(index: Int, elements: Collection<KeyInputEvent>) = presses.addAll(index, elements)

    override fun clear() = presses.clear()

    override fun remove(element: KeyInputEvent) = presses.remove(element)

    override fun removeAt(index: Int) = presses.removeAt(index)

    override fun removeAll(elements: Collection<KeyInputEvent>) = presses.removeAll(elements)

    override fun retainAll(elements: Collection<KeyInputEvent>) = presses.retainAll(elements)

    override fun set(index: Int, element: KeyInputEvent) = presses.set(index, element)
}
