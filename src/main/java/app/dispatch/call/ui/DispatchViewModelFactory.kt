package app.dispatch.call.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.dispatch.CallEnvironment

@Suppress("UNCHECKED_CAST")
class DispatchViewModelFactory(private val environment: CallEnvironment) : ViewModelProvider.Factory {
    /**
     * Any class other than the two listed gets a DispatchCallViewModel2. An incompatible T fails
     * with ClassCastException where the result is used.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when (modelClass) {
            DispatchViewModel2::class.java -> {
                DispatchViewModel2(environment)
            }
            DispatchCallViewModel::class.java -> {
                DispatchCallViewModel(environment)
            }
            else -> {
                DispatchCallViewModel2(environment)
            }
        } as T
    }
}
