package com.seldezo.ui.settings.history

import app.text2.Strings

public class NeverRetentionOption : HistoryOption {
    // History is kept without limit
    override val value: Int
        get() = -2

    /**
     * Only label and description have text.
     */
    override fun label(locale: Strings): String = locale.getString("history_option_never")

    override fun description(locale: Strings): String = locale.getString("history_explanation_unlimited")

    /**
     * No warning texts exist for this option, so callers must accept null.
     */
    override fun detail(locale: Strings): String? = null

    override fun summary(locale: Strings): String? = null
}
