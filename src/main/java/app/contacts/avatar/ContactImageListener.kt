package app.contacts.avatar

import contact.Contact
import com.seldezo.core.cache.IconNode

/**
 * Contains an image-ready callback method that gets called by an image provider.
 */
interface ContactImageListener {
    /**
     * Passes the contact back so one listener can serve many image requests.
     */
    fun onImageReady(image: IconNode, contact: Contact)
}
