/*
 * A contact carrying a mutable, nullable call list that the tracker reads and updates.
 */
package app.dispatch

import contact.Contact

interface DispatchChannel : Contact {
    var state: CallList?
}
