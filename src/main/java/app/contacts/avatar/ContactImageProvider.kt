/*
 * Declares an image provider: prepare takes an optional ContactImageListener and a size,
 * createImage builds an IconNode per contact, and release ends its use.
 */
package app.contacts.avatar

import contact.Contact
import com.seldezo.core.cache.IconNode

/**
 * Creates contact images.
 */
interface ContactImageProvider {
    fun getImageSize(): Int

    fun prepare(events: ContactImageListener?, imageSize: Int)

    fun createImage(contact: Contact, lightTheme: Boolean, round: Boolean, statusSize: Float, statusExtraSpacing: Float): IconNode

    fun release()
}
