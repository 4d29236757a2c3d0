package chat.routing

/**
 * Has a single entry, NOTIFICATION, which is passed to RoutingPolicy.allowsRoute.
 */
enum class RoutingTarget {
    NOTIFICATION
}
