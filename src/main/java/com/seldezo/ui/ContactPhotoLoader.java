/*
 * Supplies a contact's profile image to a WidgetManager. createDrawable prepares a
 * ProfileImageLoader for the requested size and renders the contact. When an image becomes ready,
 * onImageReady asks the owner to update its widget with this loader. The contact is looked up
 * afresh in the client's contact list, falling back to the work queue's contact, and release frees
 * the renderer and forgets the contact.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconNode;
import com.seldezo.platform.AppGlobals;

import app.cache.RefCountedHandle;
import app.roster.Contact;
import app.contacts.avatar.ContactImageListener;

import java.lang.ref.WeakReference;

public class ContactPhotoLoader implements ContactImageListener {
   private Contact contact;
   public boolean enabled;
   public boolean loaded;
   private ProfileImageLoader renderer;
   /**
    * Held weakly, so this loader does not keep the manager reachable; once the manager is
    * collected, onImageReady does nothing.
    */
   private WeakReference<WidgetManager> ownerRef;
   public int priority = 4;
   public int size;

   public ContactPhotoLoader(int size, WidgetManager owner) {
      this.size = size;
      this.ownerRef = new WeakReference<>(owner);
   }

   public Contact findContact() {
      SeldezoBaseApplication.getInstance();
      Contact found = SeldezoClientHelper.getClient().getContacts().find(this.contact);
      if (found != null) {
         return found;
      } else {
         SeldezoBaseApplication.getInstance();
         return SeldezoClientHelper.getClient().getWorkQueue().getContact();
      }
   }

   public RefCountedHandle createDrawable(int size) {
      if (AppGlobals.getClient() == null) {
         return null;
      } else {
         // The renderer is created once and reused; a size change releases its old image before
         // prepare runs with the new size.
         if (this.renderer == null) {
            this.renderer = new ProfileImageLoader();
         } else if (size != this.renderer.getImageSize()) {
            this.renderer.release();
         }

         // Passes this loader as the listener that onImageReady serves.
         this.renderer.prepare(this, size);
         if (this.renderer == null) {
            return null;
         } else {
            Contact found = this.findContact();
            return found == null ? null : this.renderer.createImage(found, false, true, 0.0F, 0.0F);
         }
      }
   }

   public Contact currentContact() {
      ClientCore client = AppGlobals.getClient();
      // Without a client, the stored contact is returned unchanged.
      return client != null ? client.getContacts().find(this.contact) : this.contact;
   }

   @Override
   public void onImageReady(IconNode node, contact.Contact result) {
      WidgetManager owner = this.ownerRef.get();
      if (owner != null) {
         owner.updateWidget(SeldezoBaseApplication.getInstance(), this);
      }

   }

   public void release() {
      if (this.renderer != null) {
         this.renderer.release();
         this.renderer = null;
      }

      this.contact = null;
   }

   public void setContact(Contact contact) {
      this.contact = contact;
   }

   public void refreshContact() {
      SeldezoBaseApplication.getInstance();
      this.contact = SeldezoClientHelper.getClient().getContacts().find(this.contact);
   }
}
