/*
 * A retention choice with value 0. Its summary, detail, label and description each come from a
 * fixed localized key with no number formatted in, and a missing key gives an empty string.
 */
package com.seldezo.ui.settings.history

import app.text2.Strings

public class ImmediateRetentionOption : HistoryOption {
    // Nothing is kept
    override val value: Int
        get() = 0

    override fun getSummary(locale: Strings): String = locale.getString("history_warning_title_immediate").orEmpty()

    override fun getDetail(locale: Strings): String = locale.getString("history_warning_immediate").orEmpty()

    override fun getLabel(locale: Strings): String = locale.getString("history_option_right_away").orEmpty()

    override fun getDescription(locale: Strings): String = locale.getString("history_explanation_immediate").orEmpty()
}
