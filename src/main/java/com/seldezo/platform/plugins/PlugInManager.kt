/*
 * Gathers a list of plug-ins behind one host. addPlugIn collects them; startAll starts each with
 * the shared environment and wires their Rx streams into the manager's own subjects. Callbacks,
 * menu calls and intent queries fan out to every plug-in that implements the matching interface,
 * in the order the plug-ins were added. The subjects are created in init, so screens can subscribe
 * before startAll; the badge count starts at 0 and the UI modes at an empty set. Subscriptions
 * made by startAll are held in one CompositeDisposable that stop clears.
 */
package com.seldezo.platform.plugins

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.seldezo.core.UiMode
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInActivityLauncher
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInBadgeSource
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInEventSource
import com.seldezo.plugins.PlugInIntentSource
import com.seldezo.plugins.PlugInMenuHandler
import com.seldezo.plugins.PlugInStateSource
import com.seldezo.plugins.PlugInTransmissionListener
import chat.messages.ContactMessage
import chat.messages.Message
import chat.messages.OutgoingMessage
import chat.messages.VoiceInEnd
import chat.messages.VoiceOutEnd
import chat.messages.VoiceOutStart
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.disposables.CompositeDisposable

/** Plug-in manager. */
class PlugInManager : PlugInHost, PlugInActivityLauncher, PlugInBadgeSource, PlugInEventSource, PlugInStateSource, PlugInTransmissionListener, PlugInIntentSource {
    /**
     * Order of addition is the order of every fan-out; lock guards only the countdown in startAll,
     * not this list.
     */
    private val plugIns : MutableList<PlugIn> = ArrayList()
    /**
     * Used only to serialize the pending-count decrement in startAll's start callbacks.
     */
    private val lock : Any = Object()
    private val disposables : CompositeDisposable = CompositeDisposable()

    private val startedCount: BehaviorSubject<Int>
    private val activeSubject : Subject<Any>
    private val pendingSubject : Subject<Any>
    private val stopSubject : Subject<Any>
    private val stateSubject : Subject<Any>
    private val uiModesSubject : BehaviorSubject<Set<UiMode>>

    override fun getActivityIntents() : Array<Intent> =
        plugIns.filterIsInstance<PlugInIntentSource>().flatMap { it.getActivityIntents()?.asIterable() ?: emptyList() }.toTypedArray()

    /**
     * False when no plug-in is an event source.
     */
    override fun isActive() : Boolean =
        plugIns.filterIsInstance<PlugInEventSource>().any { it.isActive() }

    override fun observeBadgeCount() : Observable<Int> = startedCount

    /**
     * Initialized in declaration order, before the init block, and used by startAll and
     * startActivity2.
     */
    private val environment : PlugInEnvironment = PlugInEnvironmentHolder.getEnvironment()

    override fun getEnvironment() : PlugInEnvironment = environment

    override fun getStartEvents() : Observable<Any> = activeSubject

    override fun getStopEvents() : Observable<Any> = stopSubject

    override fun observeState() : Observable<Any> = stateSubject

    override fun getUpdates() : Observable<Any> = pendingSubject

    override fun observeUsers() : Observable<Set<UiMode>> = uiModesSubject

    /**
     * The merged UI modes, whose latest value is the set in force now; the screens read it under
     * these names.
     */
    fun getUsers() : BehaviorSubject<Set<UiMode>> = uiModesSubject

    fun getSignInModes() : BehaviorSubject<Set<UiMode>> = uiModesSubject

    fun getAppStates() : BehaviorSubject<Set<UiMode>> = uiModesSubject

    fun getStateSubject() : BehaviorSubject<Set<UiMode>> = uiModesSubject

    /**
     * The sum of the plug-ins' badge counts; the plug-in menu shows while it is above 0.
     */
    fun getMenuItemCount() : BehaviorSubject<Int> = startedCount

    /**
     * The plug-ins' own screens, the same as getActivityIntents.
     */
    fun getCustomScreens() : Array<Intent> = getActivityIntents()

    init {
        // Seeded so a new subscriber gets 0 at once, before any plug-in reports a badge count.
        startedCount = BehaviorSubject.create<Int>().also { it.onNext(0) }
        activeSubject = PublishSubject.create()
        pendingSubject = PublishSubject.create()
        stopSubject = PublishSubject.create()
        stateSubject = PublishSubject.create()
        // Seeded with an empty set so observers of UI modes get a value before startAll merges
        // any.
        uiModesSubject = BehaviorSubject.create<Set<UiMode>>().also { it.onNext(emptySet<UiMode>()) }
    }

    /**
     * Stops each plug-in first, then disposes the forwarding subscriptions; clear leaves the
     * container usable, so a later startAll can add to it again.
     */
    override fun stop() {
        plugIns.forEach { it.stop() }
        disposables.clear()
    }

    override fun onStreamEnd(end: VoiceOutEnd) {
        plugIns.filterIsInstance<PlugInTransmissionListener>().forEach { it.onStreamEnd(end) }
    }

    override fun startActivity2(activityRequest: PlugInActivityRequest) {
        // The request's flags replace the intent's flags wholesale rather than being added to
        // them.
        with(Intent(environment.context, PlugInActivity::class.java)) {
            // Configure the activity intent.
            flags = activityRequest.flags
            putExtra("extra_activity_request", activityRequest)

            // Launch the activity.
            environment.context.startActivity(this)
        }
    }

    override fun onMenuItemSelected(item: MenuItem) : Boolean {
        // any() short-circuits: the first handler returning true ends the search, so handlers
        // added later never see the item.
        return plugIns.filterIsInstance<PlugInMenuHandler>().any { it.onMenuItemSelected(item) }
    }

    override fun onMessageReceived(message: OutgoingMessage) {
        plugIns.filterIsInstance<PlugInTransmissionListener>().forEach { it.onMessageReceived(message) }
    }

    override fun prepareMenu(menu: Menu?) {
        // A null menu is ignored and no handler is called.
        if (menu != null) plugIns.filterIsInstance<PlugInMenuHandler>().forEach { it.onCreateMenu(menu) }
    }

    override fun onStreamStart(start: VoiceOutStart) {
        plugIns.filterIsInstance<PlugInTransmissionListener>().forEach { it.onStreamStart(start) }
    }

    override fun addPlugIn(plugin: PlugIn) {
        plugIns.add(plugin)
    }

    override fun onSessionEnd(end: VoiceInEnd) {
        plugIns.filterIsInstance<PlugInTransmissionListener>().forEach { it.onSessionEnd(end) }
    }

    override fun onMessageSent(message: ContactMessage) {
        plugIns.filterIsInstance<PlugInTransmissionListener>().forEach { it.onMessageSent(message) }
    }

    override fun onTextMessage(message: Message) {
        plugIns.filterIsInstance<PlugInTransmissionListener>().forEach { it.onTextMessage(message) }
    }

    override fun startAll(onComplete: () -> Unit) {
        // With no plug-ins, no callback ever runs, so onComplete is called here at once.
        var pending = plugIns.size
        // With no plug-ins no start callback ever fires, so completion is signalled here and the
        // loop below does nothing.
        if (pending == 0) onComplete()

        // If a plug-in calls back synchronously inside start3, onComplete can run before the
        // merged streams below are wired.
        plugIns.forEach { plugIn -> plugIn.start3(environment) {
            // If each plug-in reports once, only the last report reaches 0: with 3 plug-ins the
            // callbacks see 2, 1, then 0.
            val remaining = synchronized(lock) { --pending }

            if(remaining == 0) {
                // Invoke the completion lambda.
                onComplete()
            }
        }}

        // Sum the badge counts.
        Observable.combineLatest(plugIns.filterIsInstance<PlugInBadgeSource>().map { it.observeBadgeCount() }, SumCombiner()).forwardTo(startedCount)

        // Merge the sets of UI modes.
        Observable.combineLatest(plugIns.filterIsInstance<PlugInIntentSource>().map { it.observeUsers() }, UiModeSetMerger()).forwardTo(uiModesSubject)

        // Merge the start events.
        Observable.merge<Any>(plugIns.filterIsInstance<PlugInEventSource>().map { it.getStartEvents() }).forwardTo(activeSubject)

        // Merge the update events.
        Observable.merge<Any>(plugIns.filterIsInstance<PlugInEventSource>().map { it.getUpdates() }).forwardTo(pendingSubject)

        // Merge the stop events.
        Observable.merge<Any>(plugIns.filterIsInstance<PlugInEventSource>().map { it.getStopEvents() }).forwardTo(stopSubject)

        // Merge the state events.
        Observable.merge<Any>(plugIns.filterIsInstance<PlugInStateSource>().map { it.observeState() }).forwardTo(stateSubject)
    }

    /**
     * Forwards items, errors and completion alike; a Subject accepts no further items after
     * onError or onComplete.
     */
    private fun <T : Any> Observable<T>.forwardTo(subject: Subject<T>) {
        disposables.add(subscribe({ subject.onNext(it) }, { subject.onError(it) }, { subject.onComplete() }))
    }

    /**
     * combineLatest emits only after every badge source has emitted once, then passes the latest
     * value of each source in source order.
     */
    private class SumCombiner : Function<Array<Any?>, Int> {
        override fun apply(allValues: Array<Any?>): Int {
            // Each latest count is cast to Int and added: counts 2 and 3 give 5.
            return allValues.sumBy { (it as Int) }
        }
    }

    private class UiModeSetMerger : Function<Array<Any?>, Set<UiMode>> {
        @Suppress("UNCHECKED_CAST")
        override fun apply(allUiModeChanges: Array<Any?>): Set<UiMode> {
            // Unions the latest sets into one HashSet, so duplicates collapse: {A} and {A, B} give
            // {A, B}.
            return allUiModeChanges.flatMapTo(HashSet()) { (it as Set<UiMode>) }
        }
    }
}
