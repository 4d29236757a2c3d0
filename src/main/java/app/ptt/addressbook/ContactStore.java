package app.ptt.addressbook;

import app.cache.RefCountedHandle;
import app.session.ObjectList2;

/**
 * Source of contact entries under a title, with records looked up by numeric id.
 */
public interface ContactStore {
	ObjectList2 getEntries();
	String getTitle();
	RefCountedHandle getRecord(long id);
}
