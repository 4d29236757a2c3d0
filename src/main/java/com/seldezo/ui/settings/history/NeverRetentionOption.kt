/*
 * A retention choice with value -2. It has a localized label and description, but returns null for
 * both detail and summary, so callers must cope with those being absent.
 */
package com.seldezo.ui.settings.history

import app.text2.Strings

public class NeverRetentionOption : HistoryOption {
    // History is kept without limit
    override val value: Int
        get() = -2

    override fun getLabel(locale: Strings): String = locale.getString("history_option_never").orEmpty()

    override fun getDescription(locale: Strings): String = locale.getString("history_explanation_unlimited").orEmpty()

    override fun getDetail(locale: Strings): String? = null

    override fun getSummary(locale: Strings): String? = null
}
