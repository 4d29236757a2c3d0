package com.seldezo.ui;

import app.roster.AdhocConversation;
import app.roster.Contact;
import app.chat.item.ChatItemComparator;
import app.device.ObjectComparator;

/**
 * Orders recent list rows by comparing a key taken from each side with ChatItemComparator.
 */
public class RecentItemComparator
extends ObjectComparator {
    private static ObjectComparator sharedInstance = null;

    private RecentItemComparator() {
    }

    /**
     * Created on the first call and reused by every later call.
     */
    public static ObjectComparator getInstance() {
        ObjectComparator objectComparator = sharedInstance;
        if (objectComparator == null) {
            sharedInstance = objectComparator = new RecentItemComparator();
        }
        return objectComparator;
    }

    @Override
    public int compare(Object first, Object second) {
        // Each side is reduced to what getChatItem() returns. When that is null, the ad hoc
        // conversation contact is used instead. Anything else compares as null.
        Object firstKey = null;
        if (first instanceof RecentItemView) {
            RecentItemView recentItemView = (RecentItemView)first;
            firstKey = recentItemView.getChatItem();
            if (firstKey == null) {
                Contact contact = recentItemView.contact;
                if (contact instanceof AdhocConversation) {
                    firstKey = contact;
                }
            }
        }
        Object secondKey = null;
        if (second instanceof RecentItemView) {
            RecentItemView recentItemView = (RecentItemView)second;
            secondKey = recentItemView.getChatItem();
            if (secondKey == null) {
                Contact contact = recentItemView.contact;
                if (contact instanceof AdhocConversation) {
                    secondKey = contact;
                }
            }
        }
        // The whole ordering comes from ChatItemComparator applied to the two reduced keys.
        return ChatItemComparator.getInstance().compare(firstKey, secondKey);
    }
}
