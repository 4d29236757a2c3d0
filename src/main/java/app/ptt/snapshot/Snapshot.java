package app.ptt.snapshot;

/**
 * A contact as it stood when Contact.createSnapshot was called; later changes to the contact
 * don't reach it.
 */
public interface Snapshot {
}
