/*
 * Declares the operations of a contact entry: text fields and tags, created, updated and sync
 * timestamps, favourite and deleted flags, plus reset, save state, copying, comparison and a JSON
 * round trip. Name, updated time and the two flags are read-only here, and group can be set but
 * not read.
 */
package app.contacts.avatar;

import org.json.JSONObject;

public interface ContactRecord {
    String getKey();
    void setKey(String value);

    String getName();
    String getDescription();
    void setDescription(String value);

    String getPhone();
    void setPhone(String value);

    String getEmail();
    void setEmail(String value);

    String getNote();
    void setNote(String value);

    void setTags(String[] value);
    String[] getTags();

    long getCreatedTime();
    void setCreatedTime(long value);

    long getUpdatedTime();

    long getSyncTime();
    void setSyncTime(long value);

    boolean isFavorite();
    boolean isDeleted();

    void setGroup(String value);

    String getTitle();
    void setTitle(String value);

    String getAvatarUrl();
    void reset();
    boolean isSaved();
    void save();
    ContactRecord copy();
    void copyTo(ContactRecord value);
    boolean isSameAs(ContactRecord value);
    JSONObject toJson();
    JSONObject toJsonState();
    boolean loadJson(JSONObject value);
}
