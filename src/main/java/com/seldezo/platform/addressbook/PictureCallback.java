/*
 * Receives the result of an asynchronous picture load, echoing back the caller's token.
 */
package com.seldezo.platform.addressbook;

import app.cache.RefCountedHandle;
import app.ptt.addressbook.Contact;

public interface PictureCallback {
	void onPictureLoaded(Object token, Contact contact, RefCountedHandle picture);
	void onPictureFailed(Object token, Contact contact);
}
