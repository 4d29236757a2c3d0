/*
 * Declares a source that publishes a badge count as an RxJava stream of integers.
 */
package com.seldezo.plugins

import io.reactivex.rxjava3.core.Observable

interface PlugInBadgeSource
{
    fun observeBadgeCount(): Observable<Int>
}
