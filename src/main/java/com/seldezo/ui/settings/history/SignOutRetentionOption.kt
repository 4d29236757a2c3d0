/*
 * A retention choice with value -1. Like the value -2 choice, it gives only a label and a
 * description. Detail and summary are null, and callers must handle that.
 */
package com.seldezo.ui.settings.history

import app.text2.Strings

public class SignOutRetentionOption : HistoryOption {
    // History is kept until the user signs out
    override val value: Int
        get() = -1

    override fun getLabel(locale: Strings): String = locale.getString("history_option_sign_out").orEmpty()

    override fun getDescription(locale: Strings): String = locale.getString("history_explanation_sign_out").orEmpty()

    override fun getDetail(locale: Strings): String? = null

    override fun getSummary(locale: Strings): String? = null
}
