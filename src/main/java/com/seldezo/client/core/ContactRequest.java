/*
 * Holds one contact-related request: the contact, an enabled flag, its voice connection, the
 * received protocol packet and extra JSON. It also supplies a shared comparator that can order
 * both plain contacts and these requests in one list. Contacts are compared by name first, and the
 * packet text breaks ties. The sequence number starts unset and is assigned later through its
 * setter.
 */
package com.seldezo.client.core;

import app.device.ObjectComparator;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.roster.ContactList;
import app.session.StringUtils;

import org.json.JSONObject;

class ContactRequest {

    private Contact contact;
    private boolean enabled;
    private VoiceConnection connection;
    private ProtocolParser packet;
    private JSONObject extras;
    /**
     * The value -1 means no sequence number has been assigned yet.
     */
    private long sequenceNumber = -1;

    public ContactRequest(Contact contact, boolean enabled, VoiceConnection connection, ProtocolParser packet, JSONObject extras) {
        this.contact = contact;
        this.enabled = enabled;
        this.connection = connection;
        this.packet = packet;
        this.extras = extras;
    }

    /**
     * Created on the first call to getComparator and reused on every later call.
     */
    private static ObjectComparator comparator;
    public static ObjectComparator getComparator() {
        if (comparator == null) {
            comparator = new ObjectComparator() {
                @Override
                public int compare(Object a, Object b) {
                    // An object of any other type is compared as a null contact with empty text.
                    Contact aContact = null;
                    String aText = "";
                    if (a instanceof Contact) {
                        aContact = (Contact)a;
                    }
                    else if (a instanceof ContactRequest) {
                        ContactRequest aRequest = (ContactRequest)a;
                        aContact = aRequest.contact;
                        // Only a request contributes text, so a plain Contact always compares with
                        // empty text against a request for the same contact.
                        aText = aRequest.packet.getText();
                    }
                    Contact bContact = null;
                    String bText = "";
                    if (b instanceof Contact) {
                        bContact = (Contact)b;
                    }
                    else if (b instanceof ContactRequest) {
                        ContactRequest bRequest = (ContactRequest)b;
                        bContact = bRequest.contact;
                        bText = bRequest.packet.getText();
                    }
                    // The name order decides first, for example contacts "Ann" and "Bob" are
                    // ordered by name and their texts are never looked at.
                    int res = ContactList.getNameComparator().compare(aContact, bContact);
                    if (res != 0) {
                        return res;
                    }
                    // Reached only for equal names, so two requests for the same contact are
                    // ordered by packet text regardless of case.
                    return StringUtils.compareIgnoreCase(aText, bText);
                }
            };
        }
        return comparator;
    }

    public VoiceConnection getConnection() {
        return connection;
    }

    public Contact getContact() {
        return contact;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public ProtocolParser getPacket() {
        return packet;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

}
