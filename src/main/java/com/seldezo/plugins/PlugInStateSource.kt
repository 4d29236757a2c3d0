/*
 * Declares a source that publishes state changes as an RxJava stream of values of any type.
 */
package com.seldezo.plugins

import io.reactivex.rxjava3.core.Observable

interface PlugInStateSource
{
    fun observeState(): Observable<out Any>
}
