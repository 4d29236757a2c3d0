/*
 * Ignores the incoming integer, even null, and only asks the view model to rebuild its retention
 * description.
 */
package com.seldezo.ui.settings.history

internal class IntegerChangeHandler(
    private val viewModel: SettingsHistoryModel
) : (Int?) -> Unit {
    override fun invoke(value: Int?) {
        viewModel.refreshRetentionDescription()
    }
}
