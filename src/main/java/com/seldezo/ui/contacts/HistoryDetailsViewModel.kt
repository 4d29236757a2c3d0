/*
 * Computes a history banner's text, description, optional settings link with its target, and
 * loading flag from the chat list, its load state and an hours setting. update() resets every
 * field and moves the observer registration to the given setting. It then either describes the
 * expiry rule through updateTimeExpiry or picks a message by load state. The observed setting is
 * kept in source. A change to it posts the listener on runner, and clearing the listener stops the
 * observation.
 */
package com.seldezo.ui.contacts

import app.history.LoadState
import app.device.TaskExecutor
import app.text2.Strings
import settings.SettingEntry
import settings.SettingObserver
import java.util.concurrent.TimeUnit

class HistoryDetailsViewModel(private val locale: Strings,
                              private val runner: TaskExecutor) : SettingObserver {

    private var source: SettingEntry<Int>? = null

    var isShowing: Boolean = false
        private set

    var isLoading: Boolean = false
        private set

    var text: String? = null
        private set

    var description: String? = null
        private set

    var linkText: String? = null
        private set

    var linkTarget: SettingsTarget? = null
        private set

    var isInactive: Boolean = false
        private set

    var listener: Function1<HistoryDetailsViewModel, kotlin.Unit>? = null
        set(newListener) {
            field = newListener
            // Clearing the listener also stops observing the setting and forgets it, so the next
            // update() registers again. Assigning a non-null listener registers nothing.
            if (newListener == null) {
                source?.removeObserver(this)
                source = null
            }
        }

    enum class SettingsTarget {
        PERMISSIONS,
        SYSTEM_SETTING,
        APP_SETTING
    }

    class PermissionState(val isGranted: Boolean, val canShowSettings: Boolean)

    private fun updateTimeExpiry(source: SettingEntry<Int>?) {
        text = null
        /**
         * A missing setting counts as -2, which still formats a description but leaves isShowing
         * false at the end.
         */
        val hours = source?.value ?: -2
        var formattedOlderDeleted = ""
        if (hours == -1) {
            formattedOlderDeleted = locale.getString("details_history_deleted_on_sign_out") ?: ""
        } else {
            // The conversion truncates to whole days. 5 hours gives 0 days and shows 5 with the
            // hours unit, 30 hours gives 1 day, and 72 hours shows 3 with the days unit.
            val days = TimeUnit.DAYS.convert(hours.toLong(), TimeUnit.HOURS)
            val olderDeleted = locale.getString("details_history_older_deleted") ?: ""
            when (days) {
                0L -> {
                    formattedOlderDeleted = String.format(olderDeleted, hours,
                            locale.getString("history_time_unit_hours"))
                }
                1L -> {
                    formattedOlderDeleted = String.format(olderDeleted, days,
                        locale.getString("history_time_unit_day"))
                }
                else -> {
                    formattedOlderDeleted = String.format(olderDeleted, days,
                        locale.getString("history_time_unit_days"))
                }
            }
        }
        description = formattedOlderDeleted
        /**
         * The app-settings link is offered only when the setting is not local, which includes the
         * case of no setting at all.
         */
        linkText = if (true == source?.isLocal) null else locale.getString("details_history_disabled_link")
        linkTarget = if (true == source?.isLocal) null else SettingsTarget.APP_SETTING
        isLoading = false
        isShowing = hours != -2
    }

    fun update(chat: List<*>?, historyState: LoadState?, timeExpirationSetting: SettingEntry<Int>?,
               hasEarlierMessages: Boolean, currentPermissionState: Function0<PermissionState?>) {

        // Every display field is reset first, so nothing from the previous call survives.
        isShowing = false
        isLoading = false
        text = null
        description = null
        linkText = null
        linkTarget = null
        // Re-registers only when a different setting arrives, dropping the old observation first
        // so that this model never observes two settings.
        if (timeExpirationSetting != source) {
            source?.removeObserver(this)
            source = timeExpirationSetting
            timeExpirationSetting?.addObserver(this)
        }
        // The chat is inactive when it is null, or when its size equals 1 with earlier messages or
        // 0 without them. For example, with earlier messages a size of 1 is inactive, but 0 and 2
        // are not.
        isInactive = chat == null || chat.size == (if (hasEarlierMessages) 1 else 0)
        if (!isInactive) {
            updateTimeExpiry(timeExpirationSetting)
            return
        }
        val hours = timeExpirationSetting?.value
        // The banner shows each state below, loading only while the history loads; updateTimeExpiry
        // sets both for itself.
        isLoading = historyState == LoadState.LOADING
        isShowing = true
        when (historyState) {
            LoadState.OFF -> {
                text = locale.getString("details_history_error")
                description = locale.getString("details_history_disabled_description")
                if (true != timeExpirationSetting?.isLocal) {
                    linkText = locale.getString("details_history_disabled_link")
                    linkTarget = SettingsTarget.APP_SETTING
                }
            }
            LoadState.UNAVAILABLE -> {
                // The permission state is fetched only in this branch. A null result is treated as
                // granted and shows the plain unavailable text.
                val permission = currentPermissionState()
                if (null != permission && !permission.isGranted) {
                    text = locale.getString("details_history_error")
                    description = locale.getString("details_history_unavailable_permission_description")
                    // When settings can be shown, the link targets SYSTEM_SETTING. Otherwise it
                    // targets PERMISSIONS with the grant text.
                    if (permission.canShowSettings) {
                        linkText = locale.getString("details_history_unavailable_permission_link")
                        linkTarget = SettingsTarget.SYSTEM_SETTING
                    } else {
                        linkText = locale.getString("details_history_grant_permission_link")
                        linkTarget = SettingsTarget.PERMISSIONS
                    }
                } else {
                    text = locale.getString("details_history_unavailable")
                }
            }
            LoadState.LOADING -> {
                text = locale.getString("details_history_loading")
            }
            LoadState.ERROR -> {
                text = locale.getString("details_history_error")
            }
            else -> {
                // An hours value of exactly -2 shows the empty text. A missing setting falls
                // through to updateTimeExpiry, which then hides the banner, and any other value
                // shows the expiry description.
                if (hours != null && hours == -2) {
                    text = locale.getString("details_history_empty")
                } else {
                    updateTimeExpiry(timeExpirationSetting)
                }
            }
        }
    }

    /**
     * Runs on setting changes. The listener is read only when the task runs on runner, so a
     * listener cleared in between is never called.
     */
    override fun onChanged() {
        runner.submit(Runnable { listener?.invoke(this) })
    }
}
