package com.seldezo.ui.locationtracking

import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.analytics.trackScreen
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.databinding.ActivityLocationTrackingBinding
import com.seldezo.client.core.Analytics
import com.seldezo.ui.SeldezoActivity

/**
 * An activity that is used for asking for background location permission and for preparing the
 * location service to run in the background.
 */
class LocationTrackingActivity : SeldezoActivity() {
    private lateinit var viewModel: LocationTrackingViewModel

    /**
     *  Called when the activity must be finished.
     */
    override fun finish() {
        // Set before super.finish() so every exit path, including up navigation and the view
        // model's finish, reports the same result code.
        setResult(1)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val factory = LocationTrackingViewModelFactory()
        val vm = ViewModelProvider(this, factory).get(LocationTrackingViewModel::class.java)
        val binding: ActivityLocationTrackingBinding = DataBindingUtil.setContentView(this,
            R.layout.activity_location_tracking)
        binding.viewModel = vm
        // Kept for onPause and onResume, which always run after onCreate has assigned it.
        viewModel = vm

        // Once enabled becomes true, the activity closes itself.
        vm.enabled.observe(this, FinishObserver(this))
        vm.title.observe(this, TitleObserver(this))

        val titleView = findViewById<View>(R.id.title)
        bindViewState(titleView, vm.title)

        val messageView = findViewById<View>(R.id.message)
        bindViewState(messageView, vm.message)

        val descriptionView = findViewById<View>(R.id.description)
        bindViewState(descriptionView, vm.description)

        val buttonView = findViewById<View>(R.id.button)
        bindViewState(buttonView, vm.button)
    }

    /**
     * Called when a part of the system window has been obscured.
     */
    override fun onPause() {
        super.onPause()
        // Captures the grant state before the user leaves, for example for the permission popup or
        // the settings screen.
        viewModel.pauseTracking()
    }

    /**
     * Method that can be overridden in order to perform final initialization.
     */
    override fun onResume() {
        super.onResume()
        // The recheck here can close the activity straight away when both permissions are already
        // held.
        viewModel.resumeTracking()
        Analytics.getAnalytics().trackScreen("/LocationTrackingPermission")
    }

    /**
     * This method is called when "home" is selected.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun usesThemeListener() = true
}
