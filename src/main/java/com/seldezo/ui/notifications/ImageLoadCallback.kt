/*
 * Takes a loaded contact image and applies it to the owning ContactNotification on the UI runner.
 * The handle is retained before the post and released by the task whether or not it was used, so
 * each retain is matched by one release.
 */
package com.seldezo.ui.notifications

import app.cache.RefCountedHandle
import com.seldezo.core.cache.IconNode
import com.seldezo.platform.AppGlobals
import contact.Contact
import app.contacts.avatar.ContactImageListener

class ImageLoadCallback internal constructor(private val owner: ContactNotification) : ContactImageListener {
    override fun onImageReady(handle: IconNode, contact: Contact) {
        // L'image reste retenue jusqu'à la fin de la tâche, qui la libère
        (handle as RefCountedHandle).retain()
        AppGlobals.getUiRunner().post(ImageLoadTask(contact, owner, handle))
    }

    private class ImageLoadTask(
        private val contact: Contact,
        private val owner: ContactNotification,
        private val handle: IconNode
    ) : Runnable {
        override fun run() {
            val current = ContactNotification.getContact(owner)
            // The notification may now show a different contact. Only a matching contact gets the
            // image and a rebuilt notification; otherwise the image is dropped.
            if (contact.isSameContact(current?.contact)) {
                ContactNotification.updateProfileImage(owner, handle)
                owner.getNotification()
            }
            (handle as RefCountedHandle).release()
        }
    }
}
