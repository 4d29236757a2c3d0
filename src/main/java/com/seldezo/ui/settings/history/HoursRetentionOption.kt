package com.seldezo.ui.settings.history

import app.text2.Strings

public class HoursRetentionOption(hours: Int) : HistoryOption {
    /**
     * The format strings are the same as in DaysRetentionOption, filled with this option's amount
     * and unit name.
     */
    override fun detail(locale: Strings): String =
        String.format(locale.getString("history_warning"), amount, unitName(locale))

    override fun summary(locale: Strings): String = locale.getString("history_warning_title")

    override fun label(locale: Strings): String =
        String.format(locale.getString("history_option_after"), amount, unitName(locale))

    override fun description(locale: Strings): String =
        String.format(locale.getString("history_explanation"), amount, unitName(locale))

    /**
     * Like DaysRetentionOption.value, this value is counted in hours.
     */
    override val value: Int
        get() = 8

    private val amount: Int = 8

    /**
     * The plural unit is always used.
     */
    private fun unitName(locale: Strings): String = locale.getString("history_time_unit_hours")
}
