/*
 * Base for entries identified by a name and a title and tied to a listener, with a shared
 * comparator that orders entries by name against other entries or bare name strings.
 */
package app.expiry;

import app.device.ObjectComparator;

public class NamedEntry {
    protected VoiceListener listener;
    // Orders entries and plain strings by name; null sorts first.
    protected static ObjectComparator comparator = new ObjectComparator() {
        @Override
        public int compare(Object first, Object second) {
            String secondName = null;
            // Objects that are neither a NamedEntry nor a String get a null name, so they sort
            // with nulls.
            String firstName = first != null ? first instanceof NamedEntry ? ((NamedEntry) first).name : first instanceof String ? (String) first : null : null;
            if (second != null) {
                if (second instanceof NamedEntry) {
                    secondName = ((NamedEntry) second).name;
                } else if (second instanceof String) {
                    secondName = (String) second;
                }
            }
            // The same reference, or two nulls, compare equal; other names use case-sensitive
            // String.compareTo.
            if (firstName == secondName) {
                return 0;
            }
            return (firstName == null || secondName == null) ? firstName == null ? -1 : 1 : firstName.compareTo(secondName);
        }
    };
    protected String name = null;
    protected String title = null;

    public NamedEntry(VoiceListener listener, String name, String title) {
        this.listener = null;
        this.listener = listener;
        this.name = name;
        this.title = title;
    }
}
