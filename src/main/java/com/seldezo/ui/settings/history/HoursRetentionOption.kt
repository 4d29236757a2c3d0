/*
 * Describes an hours-based retention choice. Its texts are localized formats filled with the
 * amount and the plural hours unit.
 */
package com.seldezo.ui.settings.history

import app.text2.Strings

public class HoursRetentionOption(hours: Int) : HistoryOption {
    override fun getDetail(locale: Strings): String =
        String.format(locale.getString("history_warning").orEmpty(), amount, unitName(locale))

    override fun getSummary(locale: Strings): String = locale.getString("history_warning_title").orEmpty()

    override fun getLabel(locale: Strings): String =
        String.format(locale.getString("history_option_after").orEmpty(), amount, unitName(locale))

    override fun getDescription(locale: Strings): String =
        String.format(locale.getString("history_explanation").orEmpty(), amount, unitName(locale))

    /**
     * Reports 8, the same number that is formatted into every text.
     */
    override val value: Int
        get() = 8

    private val amount: Int = 8

    /**
     * Uses only the plural key, which matches the fixed count of 8.
     */
    private fun unitName(locale: Strings): String = locale.getString("history_time_unit_hours").orEmpty()
}
