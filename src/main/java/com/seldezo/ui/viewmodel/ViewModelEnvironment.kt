package com.seldezo.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import app.text2.Strings
import com.seldezo.core.LogWriter

/**
 * Represents a view model environment.
 */
interface ViewModelEnvironment {

    /**
     * Returns the settings object, if available, or `null` otherwise.
     */
    fun getSettings() : LogWriter?

    /**
     * Returns the localized strings provider, if available, or `null` otherwise.
     */
    fun getStrings() : Strings?

    /**
     * Returns a live data instance for the given [id].
     */
    fun<T> createLiveData(id: String, initialValue: T): MutableLiveData<T>

    /**
     * Returns the live data instance for the given [id], or `null`.
     */
    fun<T> getLiveData(id: String) : MutableLiveData<T>?

    /**
     * Adds a new environment listener.
     */
    fun addListener(listener: EnvironmentListener)

    /**
     * Disposes the environment.
     */
    fun dispose()
}
