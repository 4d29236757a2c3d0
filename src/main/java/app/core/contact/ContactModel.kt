package app.core.contact

/**
 * The roster contact, under the name the history views use for it.
 */
typealias ContactModel = app.roster.Contact
