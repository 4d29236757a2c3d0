package com.seldezo.ui;

import app.roster.AdhocConversation;
import app.roster.Contact;
import app.chat.item.ChatItemComparator;
import app.device.ObjectComparator;

/**
 * Orders recent list rows by comparing a key taken from each side with ChatItemComparator.
 */
public class ContactComparator2
extends ObjectComparator {
    private static ObjectComparator sharedInstance = null;

    private ContactComparator2() {
    }

    /**
     * Created on the first call and reused by every later call.
     */
    public static ObjectComparator getInstance() {
        ObjectComparator objectComparator = sharedInstance;
        if (objectComparator == null) {
            sharedInstance = objectComparator = new ContactComparator2();
        }
        return objectComparator;
    }

    @Override
    public int compare(Object object, Object object2) {
        // Each side is reduced to what isMeshCapable() returns. When that is null, the ad hoc
        // conversation contact is used instead. Anything else compares as null.
        Object object3 = null;
        if (object instanceof RecentItemView) {
            RecentItemView recentItemView = (RecentItemView)object;
            object3 = recentItemView.isMeshCapable();
            if (object3 == null) {
                Contact contact = recentItemView.contact;
                if (contact instanceof AdhocConversation) {
                    object3 = contact;
                }
            }
        }
        Object object4 = null;
        if (object2 instanceof RecentItemView) {
            RecentItemView recentItemView = (RecentItemView)object2;
            object4 = recentItemView.isMeshCapable();
            if (object4 == null) {
                Contact contact = recentItemView.contact;
                if (contact instanceof AdhocConversation) {
                    object4 = contact;
                }
            }
        }
        // The whole ordering comes from ChatItemComparator applied to the two reduced keys.
        return ChatItemComparator.getInstance().compare(object3, object4);
    }
}
