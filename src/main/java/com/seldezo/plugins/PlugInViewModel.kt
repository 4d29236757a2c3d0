/*
 * Base view model for plug in activities that holds the environment and an optional starting
 * bundle. Each public LiveData is the same object as a protected mutable field, so subclasses post
 * values and screens only observe them. A property stays null until a subclass sets it.
 */
package com.seldezo.plugins

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Provides view model support for plug in activities  */
open class PlugInViewModel(
    val environment: PlugInEnvironment,
    
    /** A bundle of initial values (if provided)  */
    val bundle: Bundle?
) : ViewModel() {

    protected val mutableTitle = MutableLiveData<String?>()
    protected val mutableLoading = MutableLiveData<Boolean?>()
    protected val mutableSubtitle = MutableLiveData<String?>()
    protected val mutableIcon = MutableLiveData<Drawable?>()
    protected val mutableItems = MutableLiveData<List<PlugInMenuItem>?>()
    protected val mutableEnabled = MutableLiveData<Boolean?>()
    protected val mutableVisible = MutableLiveData<Boolean?>()
    protected val mutableIntent = MutableLiveData<Intent?>()

    /**
     * Typed as LiveData so that code outside subclasses cannot set values.
     */
    val title: LiveData<String?> = mutableTitle

    val loading: LiveData<Boolean?> = mutableLoading

    val subtitle: LiveData<String?> = mutableSubtitle

    val icon: LiveData<Drawable?> = mutableIcon

    val items: LiveData<List<PlugInMenuItem>?> = mutableItems

    val enabled: LiveData<Boolean?> = mutableEnabled

    val visible: LiveData<Boolean?> = mutableVisible

    val intent: LiveData<Intent?> = mutableIntent

    /**
     * Returns false unless a subclass overrides it.
     */
    open fun isDismissible(): Boolean {
        return false
    }
}
