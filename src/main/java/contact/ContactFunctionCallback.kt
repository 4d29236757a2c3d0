/*
 * Single-method callback that ContactStore.forEachContact invokes for each contact.
 */
package contact

fun interface ContactFunctionCallback {
    operator fun invoke(contact: Contact)
}
