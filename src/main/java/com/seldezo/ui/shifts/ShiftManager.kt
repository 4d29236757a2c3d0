/*
 * Contract for the shift feature: settings entries, state queries and main-thread operations that
 * report their outcomes as Result2 values through callbacks.
 */
package com.seldezo.ui.shifts

import androidx.annotation.MainThread
import app.roster.Contact
import com.seldezo.client.core.analytics.AppEvent
import settings.SettingEntry

interface ShiftManager {
    /**
     * Outcomes a shift operation can report: pending, an error code, a reconnect wait in seconds,
     * success or cancellation.
     */
    sealed class Result2 {
        object Pending : Result2()

        data class Error(val code: Int) : Result2()

        data class ReconnectNeeded(val delaySeconds: Int) : Result2() {
            override fun toString(): String = "RecconnectAttemptNeeded(delaySeconds=$delaySeconds)"
        }

        object Success : Result2()

        object Cancelled : Result2()
    }

    val enabledFlow: SettingEntry<Boolean>

    val enabledFlag: SettingEntry<Boolean>
    fun isActive(): Boolean
    val status: ShiftEnvironment

    fun isNameValid(name: CharSequence): Boolean

    /**
     * Returns a Result2 at once and also receives outcomes through onResult.
     */
    @MainThread
    fun requestShift(
        onResult: (Result2) -> Unit,
    ): Result2

    @MainThread
    fun applyShift(shift: ShiftRecord, onResult: (Result2) -> Unit)

    val reconnectDelay: Long

    @MainThread
    fun start()

    /**
     * Takes a contact and the name to keep for it; ProfileChangeWatcher passes the profile
     * description from before the update.
     */
    fun updateContactName(contact: Contact, lastKnownDisplayName: String)
    fun reset()

    fun isPending(): Boolean

    val timeout: Long

    @MainThread
    fun stop()

    @MainThread
    fun requestCurrent(onResult: (Result2) -> Unit): Unit

    @MainThread
    fun trackAnalytics(
        analyticsMethod: AppEvent.ActivationTrigger,
        onResult: ((Result2) -> Unit)?,
    ): Unit
}
