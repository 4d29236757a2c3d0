package com.seldezo.ui.settings.history

import app.text2.Strings

public class ImmediateRetentionOption : HistoryOption {
    // Nothing is kept
    override val value: Int
        get() = 0

    /**
     * All four texts are fixed strings, since this option has no amount to format.
     */
    override fun summary(locale: Strings): String = locale.getString("history_warning_title_immediate")

    override fun detail(locale: Strings): String = locale.getString("history_warning_immediate")

    override fun label(locale: Strings): String = locale.getString("history_option_right_away")

    override fun description(locale: Strings): String = locale.getString("history_explanation_immediate")
}
