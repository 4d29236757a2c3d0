/*
 * Shows the accessibility prompt through the plug-in's key handler in response to subscribed
 * events. The kind given at construction picks which branch runs.
 */
package com.seldezo.pluginaccessibility

import app.events.Event
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.pttbuttons.ButtonHolder

internal const val kindHasAux = 0
internal const val kindButtonEvent = 1

class AccessibilityEventHandler(private val kind: Int, private val plugIn: AccessibilityPlugIn, private val env: PlugInEnvironment) : (Event) -> Unit {
    override fun invoke(param: Event) {
        when (kind) {
            kindHasAux -> {
                val hasAux = AccessibilityPlugIn.hasActiveButtons(plugIn, env.buttonRepository)
                if (!hasAux) return
                val activity = env.network.getActivity() ?: return
                // Passing true means the prompt stays hidden if it was already marked as shown for
                // the current account.
                plugIn.keyHandler?.showPrompt(true, activity)
            }
            kindButtonEvent -> {
                val holder = param.payload
                val button = (holder as? ButtonHolder)?.getButton()
                // The payload must be a ButtonHolder whose button type is one of the plug-in's
                // four types. This path passes false, so it ignores the shown mark.
                if (button == null || !AccessibilityPlugIn.getButtons(plugIn).contains(button.type)) return
                val activity = env.network.getActivity()
                if (activity != null) {
                    plugIn.keyHandler?.showPrompt(false, activity)
                }
            }
        }
    }
}
