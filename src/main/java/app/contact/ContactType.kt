package app.contact

/**
 * The kinds of contact, with the type number contacts carry.
 */
enum class ContactType(val value: Int) {
    USER(0),
    CHANNEL(1),
    GROUP(3),
    ADHOC(4)
}
