package app.dispatch.call.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.dispatch.CallEnvironment

@Suppress("UNCHECKED_CAST")
class DispatchViewModelFactory(private val environment: CallEnvironment) : ViewModelProvider.Factory {
    /**
     * Any class other than the two listed gets a DispatchBannerViewModel. An incompatible T fails
     * with ClassCastException where the result is used.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when (modelClass) {
            DispatchQueueViewModel::class.java -> {
                DispatchQueueViewModel(environment)
            }
            DispatchCallViewModel::class.java -> {
                DispatchCallViewModel(environment)
            }
            else -> {
                DispatchBannerViewModel(environment)
            }
        } as T
    }
}
