package com.seldezo.ui.locationtracking

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seldezo.core.Permissions
import com.seldezo.ui.viewmodel.BaseViewModel

/**
 * A view model that is used to prompt the user for a background location permission.
 */
class LocationTrackingViewModel(environment: LocationTrackingEnvironment) :
        BaseViewModel<LocationTrackingEnvironment>(environment) {

    private val _title = MutableLiveData<String>()

    private val _message = MutableLiveData<String>()

    private val _description = MutableLiveData<String>()

    private val _button = MutableLiveData<String>()

    private val _enabled = MutableLiveData<Boolean>()

    // Whether the location permission was granted when last checked.
    private var wasGranted = Permissions.hasFineLocationPermission()

    /*
     * An activity title.
     */
    val title: LiveData<String> = _title

    /*
     * The main message.
     */
    val message: LiveData<String> = _message

    /*
     * The description text.
     */
    val description: LiveData<String> = _description

    /*
     * The label of the continue button.
     */
    val button: LiveData<String> = _button

    /*
     * Identifies whether a parent activity is ready to be closed.
     */
    val enabled: LiveData<Boolean> = _enabled

    init {
        // Loaded in init so observers attached in onCreate receive values immediately.
        loadStrings()
    }

    /*
     * Loads the localized string.
     */
    private fun loadStrings() {
        _title.setIfChanged(getString("location_permission_title"))
        _message.setIfChanged(getString("location_permission_message"))
        _description.setIfChanged(getString("location_permission_description"))
        _button.setIfChanged(getString("button_continue"))
    }

    /*
     * Called when the user presses the continue button.
     */
    fun onContinueClicked() {
        // The environment decides between the popup, the settings screen and doing nothing.
        environment.requestLocationPermission()
    }

    /**
     * Remembers whether the location permission is granted.
     */
    fun pauseTracking() {
        // Saved at pause so resumeTracking compares against the state before the user left.
        wasGranted = environment.hasLocationPermission()
    }

    /**
     * Checks the permissions again after the activity is resumed.
     */
    fun resumeTracking() {
        // Start the location service immediately after the required permissions are granted.
        val isGranted = environment.hasLocationPermission()
        // Starts the service only on a not-granted to granted change. For example, denied at pause
        // and granted in settings starts it once; later resumes do not restart it.
        if (isGranted && !wasGranted) {
            environment.startLocationService()
        }
        // Also updated here so a second resume without a pause does not start the service again.
        wasGranted = isGranted

        // Finish this activity immediately after both the location and background location
        // permissions are granted.
        _enabled.value = isGranted && environment.hasBackgroundLocation()
    }

    /**
     * Reloads the localized strings.
     */
    override fun onForeground() {
        // Refreshed each time the model returns to the foreground.
        loadStrings()
    }
}
