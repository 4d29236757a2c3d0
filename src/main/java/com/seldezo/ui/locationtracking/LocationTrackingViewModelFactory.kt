/*
 * Builds every LocationTrackingViewModel with a new LocationTrackingEnvironmentImpl, whatever
 * modelClass is requested, through an unchecked cast to T.
 */
package com.seldezo.ui.locationtracking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/*
 * A factory that creates <pre>LocationTrackingViewModel</pre>.
 */
class LocationTrackingViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LocationTrackingViewModel(LocationTrackingEnvironmentImpl()) as T? as T
}
