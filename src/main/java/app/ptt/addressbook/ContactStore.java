/*
 * Interface for an address-book source: its entries list, a title, and a RefCountedHandle looked
 * up by long id.
 */
package app.ptt.addressbook;

import app.cache.RefCountedHandle;
import app.session.ObjectArrayList;

public interface ContactStore {
	ObjectArrayList getEntries();
	String getTitle();
	RefCountedHandle getRecord(long id);
}
