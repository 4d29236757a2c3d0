/*
 * Describes a retention choice counted in days. Its value is that count in hours. Each text is a
 * localized format filled with the count and a singular or plural day unit. A missing string key
 * becomes an empty string through orEmpty.
 */
package com.seldezo.ui.settings.history

import app.text2.Strings
import java.util.concurrent.TimeUnit

public class DaysRetentionOption(private val amount: Int) : HistoryOption {
    override val value: Int
        get() = hours

    override fun getSummary(locale: Strings): String = locale.getString("history_warning_title").orEmpty()

    override fun getDetail(locale: Strings): String =
        String.format(locale.getString("history_warning").orEmpty(), amount, unitName(locale))

    override fun getLabel(locale: Strings): String =
        String.format(locale.getString("history_option_after").orEmpty(), amount, unitName(locale))

    override fun getDescription(locale: Strings): String =
        String.format(locale.getString("history_explanation").orEmpty(), amount, unitName(locale))

    /**
     * Computed once when the object is built; for example, 3 days gives 72 hours.
     */
    private val hours: Int = TimeUnit.HOURS.convert(amount.toLong(), TimeUnit.DAYS).toInt()

    /**
     * Only exactly 1 picks the singular key, so 0 and 2 both use the plural.
     */
    private fun unitName(locale: Strings): String =
        locale.getString(if (amount == 1) "history_time_unit_day" else "history_time_unit_days").orEmpty()
}
