/*
 * Opens the system accessibility settings screen from the given activity as the prompt's settings
 * action, starting it with FLAG_ACTIVITY_NEW_TASK.
 */
package com.seldezo.pluginaccessibility

import android.app.Activity
import android.content.Intent
import android.provider.Settings

internal class OpenSettingsAction(private val activity: Activity) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}
