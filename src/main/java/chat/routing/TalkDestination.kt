package chat.routing

/**
 * The talk screen of a contact, as a routing destination.
 */
typealias TalkDestination = RoutingDestination.Talk
