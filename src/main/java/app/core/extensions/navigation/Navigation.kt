package app.core.extensions.navigation

import chat.routing.RoutingDestination
import chat.routing.RoutingPolicy
import chat.routing.RoutingTarget

/**
 * Opens the destination through the policy, the way a notification tap opens it.
 */
fun RoutingPolicy.navigate(destination: RoutingDestination): Boolean =
    allowsRoute(destination, RoutingTarget.NOTIFICATION)
