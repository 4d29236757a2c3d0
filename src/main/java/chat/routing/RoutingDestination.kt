package chat.routing

/**
 * Sealed, so a when over it must cover both History and Talk.
 */
sealed class RoutingDestination {
    // Has no contact id; every instance is equal to every other
    class History protected constructor() : RoutingDestination() {
        override fun equals(other: Any?): Boolean = this === other || other is History
        override fun hashCode(): Int = History::class.hashCode()
        override fun toString(): String = "History(contactId=null)"
    }
    /**
     * Two Talk values are equal when their contactId values match.
     */
    data class Talk(val contactId: String): RoutingDestination()
}
