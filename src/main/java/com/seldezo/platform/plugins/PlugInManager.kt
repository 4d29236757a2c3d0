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
import chat.messages.Message2
import chat.messages.OutgoingMessage
import chat.messages.VoiceInEnd
import chat.messages.VoiceOutEnd
import chat.messages.VoiceOutStart
import g.a.a.b.y
import io.reactivex.rxjava3.disposables.CompositeDisposable

/** Plug-in manager. */
class PlugInManager : PlugInHost, PlugInActivityLauncher, PlugInBadgeSource, PlugInEventSource, PlugInStateSource, PlugInTransmissionListener, PlugInIntentSource {
    /**
     * lock guards only the countdown in startAll. This list is read and changed without it.
     */
    private val plugIns : MutableList<PlugIn> = ArrayList()
    private val lock : Any = Object()
    private val disposables : CompositeDisposable = CompositeDisposable()

    private val startedCount: g.a.a.k.e<Int>
    private val activeSubject : g.a.a.k.e<Any>
    private val pendingSubject : g.a.a.k.e<Any>
    private val stopSubject : g.a.a.k.e<Any>
    private val stateSubject : g.a.a.k.e<Any>
    private val uiModesSubject : g.a.a.k.e<Set<UiMode>>

    /**
     * Intents are concatenated in plug-in registration order.
     */
    override val activityIntents : Array<Intent>
        get() = plugIns.filterIsInstance<PlugInIntentSource>().flatMap { it.activityIntents.asIterable() }.toTypedArray()

    /**
     * False when no plug-in implements PlugInEventSource.
     */
    override val isActive : Boolean
        get() = plugIns.filterIsInstance<PlugInEventSource>().any { it.isActive }

    override val badgeCount : y<Int>
        get() = startedCount

    /**
     * Fetched once when the manager is built, so startAll passes the same environment to every
     * plug-in.
     */
    override val environment : PlugInEnvironment = PlugInEnvironmentHolder.getEnvironment()

    override val startEvents : y<Any>
        get() = activeSubject

    override val stopEvents : y<Any>
        get() = stopSubject

    override val stateEvents : y<Any>
        get() = stateSubject

    override val updates : y<Any>
        get() = pendingSubject

    override val users : y<Set<UiMode>>
        get() = uiModesSubject

    init {
        // Only startedCount and uiModesSubject are seeded, with 0 and an empty set. The other four
        // start without a value.
        startedCount = g.a.a.k.a.N<Int>().also { it.f(0) }
        activeSubject = g.a.a.k.b.N()
        pendingSubject = g.a.a.k.b.N()
        stopSubject = g.a.a.k.b.N()
        stateSubject = g.a.a.k.b.N()
        uiModesSubject = g.a.a.k.a.N<Set<UiMode>>().also { it.f(emptySet<UiMode>()) }
    }

    /**
     * Plug-ins are stopped in registration order before the disposables are released.
     */
    override fun stop() {
        plugIns.forEach { it.stop() }
        disposables.dispose()
    }

    override fun onStreamEnd(end: VoiceOutEnd) {
        plugIns.filterIsInstance<PlugInTransmissionListener>().forEach { it.onStreamEnd(end) }
    }

    override fun startActivity2(activityRequest: PlugInActivityRequest) {
        // Flags are assigned rather than added, so the intent carries exactly the request's flags.
        with(Intent(environment.context, PlugInActivity::class.java)) {
            // Configure the activity intent.
            flags = activityRequest.flags
            putExtra("extra_activity_request", activityRequest)

            // Launch the activity.
            environment.context.startActivity(this)
        }
    }

    override fun onMenuItemSelected(item: MenuItem) : Boolean {
        // any() stops at the first handler that returns true, so later plug-ins never see that
        // item. True means the item was consumed.
        return plugIns.filterIsInstance<PlugInMenuHandler>().any { it.onMenuItemSelected(item) }
    }

    override fun onMessageReceived(message: OutgoingMessage) {
        plugIns.filterIsInstance<PlugInTransmissionListener>().forEach { it.onMessageReceived(message) }
    }

    override fun prepareMenu(menu: Menu?) {
        plugIns.filterIsInstance<PlugInMenuHandler>().forEach { it.onCreateMenu(menu) }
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

    override fun onTextMessage(message: Message2) {
        plugIns.filterIsInstance<PlugInTransmissionListener>().forEach { it.onTextMessage(message) }
    }

    override fun startAll(onComplete: () -> Unit) {
        // With no plug-ins, no callback ever runs and onComplete is never called.
        var pending = plugIns.size

        plugIns.forEach { plugIn -> plugIn.start3(environment) {
            // The decrement and the read happen together under lock, so exactly one callback
            // observes 0. With three plug-ins, the callback that takes pending from 1 to 0 runs
            // onComplete.
            val remaining = synchronized(lock) { --pending }

            if(remaining == 0) {
                // Invoke the completion lambda.
                onComplete()
            }
        }}

        // Sum the badge counts.
        y.i(plugIns.filterIsInstance<PlugInBadgeSource>().map(PlugInBadgeSource::badgeCount), SumCombiner()).d(startedCount)

        // Merge the sets of UI modes.
        y.i(plugIns.filterIsInstance<PlugInIntentSource>().map(PlugInIntentSource::users), UiModeSetMerger()).d(uiModesSubject)

        // Merge the start events.
        y.D(plugIns.filterIsInstance<PlugInEventSource>().map(PlugInEventSource::startEvents)).d(activeSubject)

        // Merge the update events.
        y.D(plugIns.filterIsInstance<PlugInEventSource>().map(PlugInEventSource::updates)).d(pendingSubject)

        // Merge the stop events.
        y.D(plugIns.filterIsInstance<PlugInEventSource>().map(PlugInEventSource::stopEvents)).d(stopSubject)

        // Merge the state events.
        y.D(plugIns.filterIsInstance<PlugInStateSource>().map(PlugInStateSource::stateEvents)).d(stateSubject)
    }

    /**
     * Each element is one plug-in's latest badge count. For example, 2, 0 and 5 give 7. A non-Int
     * value throws ClassCastException.
     */
    private class SumCombiner : g.a.a.d.o<Array<Any?>, Int> {
        override fun apply(allValues: Array<Any?>): Int {
            return allValues.sumBy { (it as Int) }
        }
    }

    /**
     * Union of every plug-in's mode set, with duplicates collapsed. For example, {A, B} and {B}
     * give {A, B}.
     */
    private class UiModeSetMerger : g.a.a.d.o<Array<Any?>, Set<UiMode>> {
        @Suppress("UNCHECKED_CAST")
        override fun apply(allUiModeChanges: Array<Any?>): Set<UiMode> {
            return allUiModeChanges.flatMapTo(HashSet()) { (it as Set<UiMode>) }
        }
    }
}
