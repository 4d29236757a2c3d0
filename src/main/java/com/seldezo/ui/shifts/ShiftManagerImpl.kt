/*
 * Process-wide ShiftManager that forwards every member, unchanged, to one ShiftController built
 * over a ShiftEnvironmentImpl that wraps the app roster. The controller is created when the object
 * is first initialized, so the roster from AppGlobals must already be non-null then, or the
 * non-null assertion throws a NullPointerException. The main-thread annotations are repeated on
 * the forwarding methods to match the interface.
 */
package com.seldezo.ui.shifts

import androidx.annotation.MainThread
import app.roster.Contact
import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.platform.AppGlobals
import settings.SettingEntry

object ShiftManagerImpl : ShiftManager {
    /**
     * Created once per process together with the object; all later calls share this controller and
     * its state.
     */
    private val manager: ShiftController = run {
        ShiftController(ShiftEnvironmentImpl(AppGlobals.getRoster()!!))
    }

    @MainThread
    override fun start() {
        manager.start()
    }

    override val enabledFlag: SettingEntry<Boolean>
        get() = manager.enabledFlag

    /**
     * Returns the controller's immediate Result2 unchanged.
     */
    @MainThread
    override fun requestShift(onResult: (ShiftManager.Result2) -> Unit) =
        manager.requestShift(onResult)

    @MainThread
    override fun stop() = manager.stop()

    @MainThread
    override fun applyShift(shift: ShiftRecord, onResult: (ShiftManager.Result2) -> Unit) =
        manager.applyShift(shift, onResult)

    override val timeout: Long
        get() = manager.timeout

    override fun updateContactName(contact: Contact, lastKnownDisplayName: String) =
        manager.updateContactName(contact, lastKnownDisplayName)

    override val status: ShiftEnvironment
        get() = manager.status

    @MainThread
    override fun trackAnalytics(
        analyticsMethod: AppEvent.ActivationTrigger,
        onResult: ((ShiftManager.Result2) -> Unit)?,
    ) = manager.trackAnalytics(analyticsMethod, onResult)

    override fun reset() = manager.reset()

    override val reconnectDelay: Long
        get() = manager.reconnectDelay

    override val enabledFlow: SettingEntry<Boolean>
        get() = manager.enabledFlow

    @MainThread
    override fun requestCurrent(onResult: (ShiftManager.Result2) -> Unit) =
        manager.requestCurrent(onResult)

    override fun isActive(): Boolean = manager.isActive()

    override fun isPending(): Boolean = manager.isPending()

    override fun isNameValid(name: CharSequence): Boolean = manager.isNameValid(name)
}
