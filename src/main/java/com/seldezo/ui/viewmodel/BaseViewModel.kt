package com.seldezo.ui.viewmodel

import androidx.annotation.CallSuper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

/**
 * A base class for view models
 */
open class BaseViewModel<TEnvironment : ViewModelEnvironment>(
    protected val environment : TEnvironment
    ) : ViewModel() {

    // Property: view model environment
    protected val environmentVM: TEnvironment
        get() = environment

    // Property: lifecycle owner
    protected val lifecycleOwner: ViewLifecycleOwner = ViewLifecycleOwner()

    /**
     * Initializes a view model.
     */
    init {
        // Environment foreground and background events are forwarded to the overridable hooks
        // below.
        environment.addListener(object : EnvironmentListener  {
            override fun onForeground() {
                this@BaseViewModel.onForeground()
            }
            override fun onBackground() {
                this@BaseViewModel.onBackground()
            }
        })
    }

    /**
     * Called when a view model is about to be dismissed. Clears all associated subscriptions.
     */
    @CallSuper
    override fun onCleared() {
        // After destroy(), every observer added through observeLiveData is detached.
        environmentVM.dispose()
        lifecycleOwner.destroy()
    }

    /**
     * Handles view model transitions
     * from background into foreground
     */
    @CallSuper
    @Suppress("EmptyMethod")
    protected open fun onForeground() {}

    /**
     * Handles view model transitions
     * from foreground to background
     */
    @CallSuper
    @Suppress("EmptyMethod")
    protected open fun onBackground() {}

    /**
     * Returns a string by key, or an empty string if there is none.
     */
    protected fun getString(key: String): String {
        // The result is an empty string both when no strings provider exists and when the key
        // yields null.
        return environmentVM.getStrings()?.getString(key) ?: ""
    }

    /**
     * Sets LiveData value only if it is not
     * equal to the new value.
     */
    protected fun<T> setIfChanged(value: MutableLiveData<T>, newValue: T?) {
        // The comparison uses equals, so assigning an equal value notifies no observer.
        if (value.value != newValue) {
            value.value = newValue
        }
    }

    @JvmName("setIfChangedOn")
    protected fun <T> MutableLiveData<T>.setIfChanged(newValue: T?) = setIfChanged(this, newValue)

    /**
     * Observes LiveData value changes using
     * a provided callback method.
     */
    protected fun<T> observeLiveData(liveData: LiveData<T>, notify: (T) -> Unit) {
        // Observers are bound to the view model's own owner, not to a view, so they keep running
        // until onCleared().
        liveData.observe(lifecycleOwner, NotifyObserver(notify))
    }

    /**
     * LiveData value observer
     */
    private class NotifyObserver<T>(private val notify: (T) -> Unit) : Observer<T> {
        override fun onChanged(newValue: T) {
            notify.invoke(newValue)
        }
    }
}
