/*
 * Creates the get-started view model for a saved-state owner and wraps the SavedStateHandle in an
 * AccountViewModel.
 */
package com.seldezo.ui.addons.transform

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

internal class TransformViewModelFactory(
    private val lifecycleOwner: LifecycleOwner,
    private val direct: Boolean,
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle? = null
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    /**
     * key and modelClass are ignored, so any requested class gets a TransformGetStartedViewModel,
     * and the unchecked cast fails only where the caller uses the result.
     */
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        @Suppress("UNCHECKED_CAST")
        return TransformGetStartedViewModel(AccountViewModel(handle), lifecycleOwner, direct) as T
    }
}
