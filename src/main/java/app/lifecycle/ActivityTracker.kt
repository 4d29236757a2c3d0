package app.lifecycle

import io.reactivex.rxjava3.core.Observable
import android.app.Activity

interface ActivityTracker {
    /**
     * Number of started activities.
     */
    val startedCount: Int

    /**
     * Number of resumed activities.
     */
    val resumedCount: Int

    /**
     * Number of started UI components.
     */
    val uiCount: Int

    /**
     * True if lock is enabled.
     */
    val isLocked: Boolean

    /**
     * True if the app is in the foreground.
     */
    val isForeground: Boolean

    /**
     * True if the app is in the foreground and marked as visible.
     */
    val isInForeground: Boolean

    /**
     * True if the app is marked as visible.
     */
    val isVisible: Boolean

    /**
     * True if the app is in the active state.
     */
    val isActive: Boolean

    /**
     * True while a tracked screen counts as resumed: one that setBusy marks while a screen of its own
     * (a permission request) shows over it.
     */
    fun hasVisibleActivity(): Boolean = resumedCount > 0

    /**
     * Current operating mode.
     */
    val mode: AppMode

    /**
     * True if the user restricted the app's background work (Android 9 and later).
     */
    val isRestricted: Boolean

    fun addListener(events: ForegroundListener)
    fun removeListener(events: ForegroundListener)

    fun setLocked(locked: Boolean)
    fun setVisible(visible: Boolean)
    fun addActiveListener(events: ActiveStateListener)
    fun removeActiveListener(events: ActiveStateListener)
    fun reset()

    /**
     * Each start or create is reported with its matching end; in ActivityTrackerImpl an unmatched
     * end leaves the count at zero.
     */
    fun onActivityCreated(activity: Activity)
    fun onActivityDestroyed(activity: Activity)
    fun onActivityStarted(activity: Activity)
    fun onActivityResumed(activity: Activity)
    fun onActivityPaused(activity: Activity)
    fun onActivityStopped(activity: Activity)

    /**
     * A screen's UI exists from onCreate (registerActivity) to onDestroy (onUiStopped); register
     * is the end of onActivityCreated, which a screen reports while resumed.
     */
    fun registerActivity(activity: Activity) = onUiStarted(activity)
    fun register(activity: Activity) = onActivityDestroyed(activity)

    fun onUiStarted(activity: Activity)
    fun onUiStopped(activity: Activity)

    /**
     * Recomputes mode and active state from the counts and the lock flag; listeners fire only on
     * an actual change.
     */
    fun updateMode()

    /**
     * Returns null once the activity is collected or the reference is cleared.
     */
    fun getActivity(): Activity?

    fun getCountSubject(): Observable<Int>

    /**
     * 1 while some UI is started, else 0; emits the current value first and then each change.
     */
    fun stateChanges(): Observable<Int>
}
