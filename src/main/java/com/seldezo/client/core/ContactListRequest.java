package com.seldezo.client.core;

import app.text.TextBuilders;

/**
 * Asks the server for the account's contact list ({"command":"get_contacts"}). The answer holds
 * "contacts", each entry as Contact.toJsonBase writes it ("name", "type"), and "cts", the list's
 * time on the server.
 */
public class ContactListRequest extends JsonCommandRequest {

    public ContactListRequest(ClientCore client) {
        super(client);
    }

    @Override
    protected byte[] buildRequest() {
        return TextBuilders.encodeToBytes(TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "get_contacts", "\""), "}");
    }
}
