/*
 * Builds any requested ViewModel by reflection through its public constructor that takes a
 * PlugInEnvironment and a Bundle, passing the stored values; a class without such a constructor
 * throws.
 */
package com.seldezo.plugins

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PlugInViewModelFactory(
    private val e: PlugInEnvironment,
    private val arguments: Bundle?
) : ViewModelProvider.Factory
{
    override fun <T : ViewModel> create(modelClass: Class<T>): T
    {
        return (modelClass.getConstructor(PlugInEnvironment::class.java, Bundle::class.java)
            .newInstance(e, arguments))
    }
}
