/*
 * Declares a source that streams sets of UiMode values and supplies a nullable array of activity
 * intents.
 */
package com.seldezo.plugins

import android.content.Intent
import com.seldezo.core.UiMode
import io.reactivex.rxjava3.core.Observable

interface PlugInIntentSource
{
    fun observeUsers(): Observable<Set<UiMode>>
    fun getActivityIntents(): Array<Intent>?
}
