/*
 * A selectable history choice: an integer value plus locale-specific label, description and
 * optional summary and detail texts.
 */
package com.seldezo.ui.settings.history

import app.text2.Strings

interface HistoryOption {
    val value: Int

    fun getLabel(locale: Strings): String
    fun getDescription(locale: Strings): String
    fun getSummary(locale: Strings): String?
    fun getDetail(locale: Strings): String?
}
