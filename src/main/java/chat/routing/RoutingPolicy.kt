/*
 * Decides whether routing to a destination is allowed for a given target.
 */
package chat.routing

interface RoutingPolicy {
    fun allowsRoute(target: RoutingDestination, source: RoutingTarget): Boolean
}
