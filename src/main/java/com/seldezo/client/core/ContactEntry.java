/*
 * Holds one contact together with its timing, ordering and codec data, and provides a shared
 * comparator that orders entries by contact id. The constructor stamps both times from the same
 * clock reading. The comparator also accepts bare Contact objects and strings, so an entry can be
 * compared against a plain id.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import app.device.ObjectComparator;
import app.roster.Contact;
import app.transport.api.Codec;

class ContactEntry {
    Contact contact;
    long createdAt;
    long updatedAt;
    long lastPacketTime;
    int sortIndex;
    int position;
    Codec settings;
    private String sortKey;
    private static ObjectComparator idComparator;

    ContactEntry(Contact contact) {
        this.contact = contact;
        // Both timestamps start from one elapsedRealtime reading, so they are equal at creation
        // and, being on the monotonic boot clock, are unaffected by wall-clock changes.
        this.updatedAt = this.createdAt = SystemClock.elapsedRealtime();
    }

    public Contact getContact3() {
        return this.contact;
    }

    public String getSortKey() {
        return this.sortKey;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * Builds the comparator on the first call and caches it in the static field, so later calls
     * return the same instance.
     */
    public static ObjectComparator getIdComparator() {
        ObjectComparator entryIDComparator = idComparator;
        if (entryIDComparator == null) {
            entryIDComparator = new ObjectComparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    // Each side is reduced to an id string: an entry gives its contact's id, a
                    // Contact gives its id, a String goes through Contact.buildId(s, 0). A null
                    // object, a null contact or id, or any other type becomes "". For example,
                    // null compared with a Contact whose id is "x" compares "" with "x" and
                    // returns a negative value.
                    String s1 = "";
                    if (obj1 != null) {
                        if (obj1 instanceof ContactEntry) {
                            Contact contact1 = ((ContactEntry)obj1).contact;
                            s1 = (contact1 != null) ? contact1.getId() : null;
                            if (s1 == null) {
                                s1 = "";
                            }
                        } else if (obj1 instanceof Contact) {
                            String s = ((Contact)obj1).getId();
                            if (s == null) {
                                s = "";
                            }
                            s1 = s;
                        }  else {
                            if (obj1 instanceof String) {
                                s1 = Contact.buildId((String)obj1, 0);
                            }
                        }
                    }
                    
                    String s2 = "";
                    if (obj2 != null) {
                        if (obj2 instanceof ContactEntry) {
                            Contact contact2 = ((ContactEntry)obj2).contact;
                            if (contact2 != null) {
                                s2 = contact2.getId();
                                if (s2 == null) {
                                    s2 = "";
                                }
                            }
                        } else if (obj2 instanceof Contact) {
                            String s = ((Contact)obj2).getId();
                            if (s == null) {
                                s = "";
                            }
                            s2 = s;
                        } else if (obj2 instanceof String){
                            s2 = Contact.buildId((String)obj2, 0);
                        }
                    }
                    // Plain String.compareTo, so the ordering is lexicographic and case-sensitive.
                    return s1.compareTo(s2);
                }
            };
            ContactEntry.idComparator = entryIDComparator;
        }
        return entryIDComparator;
    }
}
