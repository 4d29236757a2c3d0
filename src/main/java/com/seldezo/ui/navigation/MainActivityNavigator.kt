/*
 * Handles routing by launching the main activity with extras that choose the screen to open. Both
 * destinations start an activity, and the route is always reported as allowed.
 */
package com.seldezo.ui.navigation

import android.content.Context
import android.content.Intent
import chat.routing.RoutingDestination
import chat.routing.RoutingPolicy
import chat.routing.RoutingTarget
import com.seldezo.ui.MainActivity

class MainActivityNavigator(private val context: Context) : RoutingPolicy {
    private fun createLaunchIntent(): Intent {
        return Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            setClassName(context.packageName, MainActivity::class.java.name)
            // NEW_TASK lets a non-activity context start the activity. SINGLE_TOP and
            // REORDER_TO_FRONT bring an existing instance forward instead of stacking a new one.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        }
    }

    override fun allowsRoute(target: RoutingDestination, routingTarget: RoutingTarget): Boolean {
        when (target) {
            is RoutingDestination.History -> {
                val i = createLaunchIntent()
                i.putExtra("com.seldezo.id", null as String?)
                i.putExtra("com.seldezo.openHistoryScreen", true)
                context.startActivity(i)
            }

            is RoutingDestination.Talk -> {
                val i = createLaunchIntent()
                // The talk screen receives the contact to open through the id extra.
                i.putExtra("com.seldezo.id", target.contactId)
                i.putExtra("com.seldezo.openTalkScreen", true)
                context.startActivity(i)
            }
        }
        return true
    }
}
