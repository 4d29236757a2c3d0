package app.dispatch

import chat.messages.ContactMessage
import chat.messages.Message
import chat.messages.restriction.RestrictionPolicy
import chat.messages.restriction.RestrictionPolicy.RestrictionResult
import contact.Contact
import contact.ContactStore

/**
 * A [RestrictionPolicy] that mutes contact messages while the current user is the dispatcher of an active call,
 * unless the message belongs to an active call of the current user.
 *
 * @param getContacts A function that returns a [ContactStore].
 * @param getCurrentUsername A function that returns the current user's username.
 */
class MessageFilter(
    private val getContacts: () -> ContactStore?,
    private val getCurrentUsername: () -> String
) : RestrictionPolicy {
    /**
     * Only contact messages can be muted. A contact message passes when its endMs matches an
     * active call that the current user takes part in, as either dispatcher or caller.
     */
    override fun check(message: Message): RestrictionResult {
        if (message !is ContactMessage) {
            return RestrictionResult.ALLOWED
        }

        val user = getCurrentUsername()
        (message.contact as? DispatchChannel)
            ?.state
            ?.find {
                it.id == message.endMs
                        && (app.roster.Contact.namesEqual(it.dispatcher, user) || app.roster.Contact.namesEqual(it.user, user))
                        && it.status == CallStatus.ACTIVE
            } ?: return checkOnActiveCall(getContacts()?.findContacts(".*", false), user)
        // Message belongs to active call, allow it
        return RestrictionResult.ALLOWED
    }

    private fun checkOnActiveCall(
        dispatchChannels: Iterable<Contact>?,
        user: String
    ): RestrictionResult {
        (dispatchChannels ?: return RestrictionResult.ALLOWED).mapNotNull {
            (it as? DispatchChannel)?.state
        }.map { calls ->
            if (calls.any {
                    // Only the dispatcher role mutes. Being the caller on an active call elsewhere
                    // does not.
                    app.roster.Contact.namesEqual(it.dispatcher, user) && it.status == CallStatus.ACTIVE
                }) {
                // map is inline, so this return exits checkOnActiveCall at the first channel that
                // has such a call.
                return RestrictionResult.MUTED
            }
        }
        // A null store, or no active call dispatched by the user, leaves the message allowed.
        return RestrictionResult.ALLOWED
    }
}
