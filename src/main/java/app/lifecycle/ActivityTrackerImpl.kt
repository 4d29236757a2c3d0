/*
 * Counts Android activity lifecycle callbacks and derives from them the app's operating mode and
 * its active state. It tells registered listeners when either one changes. Four ActivityCounter
 * instances share this tracker and call back into updateMode whenever one of them crosses zero.
 * That makes updateMode the one place where the mode, the UI-state subject and the active flag are
 * recomputed. Visibility and lock are separate flags set from outside: setVisible notifies
 * listeners directly, while setLocked only stores its value.
 */
package app.lifecycle

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.seldezo.core.AppState
import com.seldezo.core.LogSink
import java.lang.ref.WeakReference

class ActivityTrackerImpl(private val app: LogSink?) : ActivityTracker {
    // All listeners.
    private val listeners = HashSet<ForegroundListener>()
    // Active state listeners.
    private val activeListeners = HashSet<ActiveStateListener>()
    // True if lock is enabled.
    private var locked = false
    // True if marked as visible.
    private var visible = false
    // Most recently created activity.
    private var activityRef: WeakReference<Activity>? = null
    // True if mode is "active mode".
    private var active = false
    // Current operating mode.
    override var mode = AppMode.Background
        /**
         * Starts as Background; only updateMode changes it.
         */
        private set

    // True if in the foreground and marked as visible.
    override val isInForeground: Boolean
        get() {
            return mode == AppMode.Foreground && visible
        }

    override val isForeground: Boolean
        get() = mode == AppMode.Foreground

    override val isVisible: Boolean
        get() = visible

    override val isActive: Boolean
        get() = active

    /**
     * False below Android 9 or when no ActivityManager is available; otherwise it is the system's
     * background-restriction flag.
     */
    override val isRestricted: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            (AppState.getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isBackgroundRestricted == true

    override val isLocked: Boolean
        get() {
            return locked
        }

    /**
     * Seeded with 0, so a new subscriber of getCountSubject gets the created-activity count at
     * once; createdCounter emits every later change.
     */
    private val countSubject: Subject<Int> = BehaviorSubject.create<Int>().also { it.onNext(0) }

    // App's components.
    private val createdCounter = ActivityCounter(this, countSubject) // All created.
    private val resumedCounter = ActivityCounter(this) // All resumed.

    private val startedCounter = ActivityCounter(this) // All started.
    private val uiCounter = ActivityCounter(this) // All started UI.

    override fun getCountSubject(): Observable<Int> = countSubject

    /** 1 while uiCounter is above zero; updateMode publishes it. */
    private val uiStateSubject: Subject<Int> = BehaviorSubject.createDefault(0)

    /**
     * updateMode pushes a value on every call, so repeats are dropped here; a subscriber still
     * gets the current value first.
     */
    override fun stateChanges(): Observable<Int> = uiStateSubject.distinctUntilChanged()

    override fun getActivity(): Activity? {
        return activityRef?.get()
    }

    override val startedCount: Int
        get() = startedCounter.count
    override val resumedCount: Int
        get() = resumedCounter.count
    override val uiCount: Int
        get() = uiCounter.count

    override fun addListener(events: ForegroundListener) {
        synchronized(listeners) {
            listeners.add(events)
        }
    }

    override fun removeListener(events: ForegroundListener) {
        synchronized(listeners) {
            listeners.remove(events)
        }
    }

    override fun setLocked(locked: Boolean) {
        // Only stores the flag; the mode reflects it at the next updateMode call, which happens
        // when a counter crosses zero or on reset.
        this.locked = locked
    }

    override fun setVisible(visible: Boolean) {
        // Returns early when unchanged, so listeners only hear real flips; visibility never calls
        // updateMode and does not affect the mode.
        if (this.visible == visible) { return }
        this.visible = visible
        synchronized(listeners) {
            for (l in listeners) {
                l.onForegroundChanged(visible)
            }
        }
    }

    /**
     * Adds a listener that is called when the active state changes.
     */
    override fun addActiveListener(events: ActiveStateListener) {
        synchronized(activeListeners) {
            activeListeners.add(events)
        }
    }

    override fun removeActiveListener(events: ActiveStateListener) {
        synchronized(activeListeners) {
            activeListeners.remove(events)
        }
    }

    /**
     * Each counter that was nonzero calls updateMode, so listeners can see intermediate modes.
     * With created 1, ui 1 and the rest 0, resetting ui first still yields Foreground, and only
     * the created reset drops the mode to Background.
     */
    override fun reset() {
        uiCounter.reset()
        createdCounter.reset()
        startedCounter.reset()
        resumedCounter.reset()
    }

    override fun onActivityCreated(activity: Activity) {
        // Held weakly, so getActivity returns null once the activity is collected or the reference
        // is cleared.
        activityRef = WeakReference<Activity>(activity)
        createdCounter.increment()
    }

    override fun onActivityDestroyed(activity: Activity) {
        createdCounter.decrement()
    }

    override fun onActivityStarted(activity: Activity) {
        startedCounter.increment()
    }

    override fun onActivityResumed(activity: Activity) {
        resumedCounter.increment()
    }

    override fun onActivityPaused(activity: Activity) {
        resumedCounter.decrement()
    }

    override fun onActivityStopped(activity: Activity) {
        startedCounter.decrement()
    }

    override fun onUiStarted(activity: Activity) {
        uiCounter.increment()
    }

    override fun onUiStopped(activity: Activity) {
        // Forgets the reference only when the stopped screen is the most recently created one; an
        // older screen stopping leaves getActivity unchanged.
        if (activity == getActivity()) { activityRef?.clear() }
        uiCounter.decrement()
    }

    override fun updateMode() {
        // Published before the mode is recomputed, on every call, whether or not the value
        // changed.
        uiStateSubject.onNext(if (uiCounter.count > 0) 1 else 0)
        // Lock keeps the app in the foreground mode.
        val mode = when {
            // Example: created 0, unlocked, started 1, resumed 0 and ui 2 gives BackgroundWithUi;
            // resuming that screen gives Foreground. Any created activity or the lock alone also
            // gives Foreground.
            createdCounter.count > 0 || locked || (startedCounter.count > 0 && resumedCounter.count > 0) -> AppMode.Foreground
            uiCounter.count > 0 -> AppMode.BackgroundWithUi
            else -> AppMode.Background
        }
        var emitDelta = false
        if (this.mode != mode) {
            this.mode = mode
            emitDelta = true
        }
        if (emitDelta) {
            // Listeners run while the set's lock is held and the set is being iterated, so a
            // callback must not add or remove listeners.
            synchronized(listeners) {
                for (l in listeners) {
                    l.onModeChanged(mode)
                }
            }
        }

        val active = when {
            // Active needs some started UI or started activity, and app's tag to be null, which
            // also holds when app itself is null.
            uiCount > 0 || startedCount > 0 -> app?.tag == null
            else -> false
        }
        // Only real flips are reported, and the flag is stored before listeners run, so they read
        // the new value from isActive.
        if (this.active != active) {
            this.active = active
            synchronized(activeListeners) {
                for (l in activeListeners) {
                    l.onActiveStateChanged(active)
                }
            }
        }
    }
}
