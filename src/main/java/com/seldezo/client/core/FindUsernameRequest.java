/*
 * Looks up usernames on the current talk server, either for one username prefix or for batches of
 * phone numbers and emails. Each constructor builds a queue of encoded JSON payloads, and
 * queueNextRequest moves one payload at a time into the attempt list. When a response is handled
 * or a read or send fails, the next payload is queued, so batches run one after another. Matches
 * from every response are accumulated as address-book entries in the shared results list, after
 * filtering out known names when asked to.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Authenticator;

import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindUsernameRequest extends BaseConnection {

    /**
     * Payloads that are still waiting; the head is removed each time it is turned into an attempt.
     */
    private ObjectArrayList requests;

    /**
     * A sorted private copy of the caller's names; any username found in it is left out of the
     * results, whatever excludeKnown is set to.
     */
    private ObjectArrayList existingContacts;

    /**
     * Исключение уже известных юзернеймов из результатов поиска
     */
    private boolean excludeKnown;

    /**
     * Filled across all batches, so it holds the combined matches once every payload has been
     * answered.
     */
    private final ObjectArrayList results = new ButtonList();

    public ObjectArrayList getResults() {
        return results;
    }

    /**
     * Ties a queued payload to the attempt that will send it, so buildRequest can read the payload
     * back from the attempt.
     */
    private static class Payload extends Attempt {
        byte[] payload = null;
    }

    /**
     * A null prefix is sent as an empty string, giving a single payload of the form
     * {"command":"find_username","username":""}.
     */
    public FindUsernameRequest(ClientCore core, String usernameBase) {
        super(core);

        String txt = TextBuilders.newBuilderWith("{\"command\":\"find_username\",\"username\":")
                .append(JSONObject.quote((usernameBase == null) ? "" : usernameBase)).append("}")
                .toString();

        // Queued as the one and only payload of this lookup.
        ObjectArrayList reqs = new ButtonList(StringUtils.toUtf8Bytes(txt));

        requests = reqs;
        queueNextRequest();
    }

    /**
     * Splits the phones and emails into payloads of at most about 48 KB each, so large address
     * books are sent in several requests that are processed in turn.
     */
    public FindUsernameRequest(ClientCore core, ObjectArrayList phones, ObjectArrayList emails, boolean excludeKnown, ObjectArrayList existingContacts) {
        super(core);

        this.excludeKnown = excludeKnown;
        // The copy is sorted with the same case-insensitive order that is later used to look names
        // up in it.
        if (existingContacts != null) {
            this.existingContacts = new ButtonList();
            ((ButtonList) this.existingContacts).addAll(existingContacts);
            this.existingContacts.sort(StringUtils.getCaseInsensitiveOrder());
        }

        ButtonList reqs = new ButtonList();

        // The size is counted in characters of the JSON text rather than in encoded bytes.
        final int DATA_SIZE_LIMIT = 48 * 1024;

        int pi = 0;
        int phoneCount = phones.size();
        int ei = 0;
        int emailCount = emails.size();
        // Each pass builds one payload and continues until both indexes reach the end; two empty
        // lists give no payload and nothing is sent.
        while ((pi < phoneCount) || (ei < emailCount)) {

            String cmd = "command";
            String cmdFindUsername = "find_username";
            String cmdPhone = "phone";
            String cmdEmail = "email";
            String cmdLastSeen = "last_seen";

            StringBuffer data = new StringBuffer(DATA_SIZE_LIMIT);

            data.append("{\"");
            data.append(cmd);
            data.append("\":\"");
            data.append(cmdFindUsername);
            data.append("\",\"");
            data.append(cmdPhone);
            data.append("\":[");

            boolean dataLimitReached = false;

            boolean first = true;
            // The first non-empty phone of a payload is always added even when it alone exceeds
            // the limit, which guarantees that every pass moves forward.
            while (pi < phoneCount) {
                String p = (String)phones.get(pi);
                // Each phone is reduced with digitsOnly before it is checked and quoted, and
                // entries that come out empty are skipped without taking space.
                p = StringUtils.digitsOnly(p);
                if (!ImageUtils.isEmpty(p)) {
                    p = JSONObject.quote(p);
                    // The check keeps a fixed margin below the limit; when it would be crossed,
                    // the phone stays unconsumed for the next payload and this payload takes no
                    // emails.
                    if (!first && (data.length() + p.length() + 14 > DATA_SIZE_LIMIT)) { // если потребуется еще один запрос, покинем и вторую коллекцию
                        dataLimitReached = true;
                        break;
                    }
                    if (!first) {
                        data.append(",");
                    }
                    data.append(p);
                    first = false;
                    pi++;
                }
                else {
                    pi++;
                }
            }

            // The email array is always written, and it stays empty when the phones filled this
            // payload.
            data.append("],\"");
            data.append(cmdEmail);
            data.append("\":[");

            // Emails are added only after all phones have been placed, so a payload holds the last
            // phones followed by the first emails.
            if (!dataLimitReached) {
                first = true;
                while (ei < emailCount) {
                    String e = (String) emails.get(ei);
                    if (!ImageUtils.isEmpty(e)) {
                        e = JSONObject.quote(e);
                        // The same rule as for phones: the first email always fits, and a later
                        // one that would cross the limit waits for the next payload.
                        if (!first && (data.length() + e.length() + 3 > DATA_SIZE_LIMIT)) { // если потребуется еще один запрос, покинем
                            break;
                        }
                        if (!first) {
                            data.append(",");
                        }
                        data.append(e);
                        first = false;
                        ei++;
                    }
                    else {
                        ei++;
                    }
                }
            }

            // Every phone and email payload asks for last_seen times, which onResponse reads when
            // they are present.
            data.append("],\"");
            data.append(cmdLastSeen);
            data.append("\":true}");

            String txt = data.toString();

            // The payload is stored as UTF-8 bytes and wrapped into a packet only when its attempt
            // is built.
            reqs.add(StringUtils.toUtf8Bytes(txt));
        }

        requests = reqs;
        queueNextRequest();
    }

    /**
     * Does nothing once attempts is null, so no further payloads are started at that point.
     */
    private void queueNextRequest() {
        if (attempts == null) {
            return;
        }

        // At most one payload is moved per call, which keeps batches strictly in sequence.
        if ((requests != null) && (requests.size() > 0)) {

            Payload a = new Payload();

            //  connect to our current server
            ServerAddress addr = session.getTalkSession().getCurrentServer();
            // With no current server the payload is neither removed nor sent, and it stays at the
            // head of the queue.
            if (addr != null) {
                a.contact = new ServerAddress(addr);

                a.payload = (byte[])requests.get(0);
                attempts.add(a);
                // Removed only after the attempt is added, so a payload cannot be dropped without
                // being scheduled.
                requests.remove(0);
            }
        }
    }

    /**
     * Each batch attempt has 20 seconds, a larger window than simple JSON commands get.
     */
    @Override
    protected int getTimeout() {
        return 20000;
    }

    @Override
    protected VoiceConnection createTransport(Attempt a) {
        return new TcpConnection();
    }

    /**
     * Returns null when there is no attempt, no transport or no key for a non-primary server; the
     * payload is then not sent.
     */
    @Override
    protected byte[] buildRequest(Attempt a) {
        byte[] data = null;

        if (a == null) {
            return null;
        }

        VoiceConnection c = a.transport;
        if (c == null) {
            Logger.logWarning("Can't find username (no connection)");
            return null;
        }

        // A primary server receives the payload in a plain packet, and any other server receives
        // it encrypted with the active talk stream key.
        if (a.contact.isPrimary()) {
            data = PacketBuilder.buildPlainPacket(true, ((Payload)a).payload, authToken, c.getProtocol(), c.getStatusText(), host, null, null, null, null, null, true);
        }
        else {
            // Without an active talk stream key a non-primary server cannot be reached, and only a
            // warning is logged.
            Authenticator sac = session.getActiveTalkStream();
            if (sac != null) {
                data = PacketBuilder.buildEncryptedPacket(true, ((Payload)a).payload, authToken, c.getProtocol(), c.getStatusText(), host, null, null, null, null, sac, true);
            }
            else {
                Logger.logWarning("Can't find username (no server public key)");
            }
        }

        return data;
    }

    @Override
    protected void onReadError(Attempt a) {
        // The next payload is queued before the base handling, so one failed batch does not stop
        // the rest.
        queueNextRequest();
        Logger.logWarning("Failed to read find_username response");
        super.onReadError(a);
    }

    @Override
    protected void onSendError(Attempt a) {
        queueNextRequest();
        Logger.logWarning("Failed to send find_username request");
        super.onSendError(a);
    }

    /**
     * Any packet type other than 0, an "error" field or a parse failure adds nothing, and the next
     * batch is still queued at the end.
     */
    @Override
    protected void onResponse(Attempt a) {
        ProtocolParser packet = a.response;
        // Packet type 0 is the only type whose body is parsed as JSON.
        if ((packet != null) && (packet.getType() == 0)) {

            try {

                String body = packet.getBodyString();
                JSONObject r = new JSONObject(body);

                String error = r.optString("error", "");
                if (error.length() == 0) {

                    // username, phone and email are read as parallel arrays, where index i of each
                    // describes the same match.
                    JSONArray u = r.optJSONArray("username");
                    JSONArray p = r.optJSONArray("phone");
                    JSONArray e = r.optJSONArray("email");

                    // All three arrays must be present; otherwise the response is skipped
                    // silently.
                    if ((u != null) && (p != null) && (e != null)) {

                        JSONArray l = r.optJSONArray("last_seen");

                        // The countdown start used when the server sends no last_seen values.
                        long last = Long.MAX_VALUE;
                        for (int i = 0; i < u.length(); i++) {

                            String username = u.optString(i);
                            // With excludeKnown set, your own username and names already in the
                            // contact list are skipped; names in existingContacts are skipped in
                            // every case.
                            if (!ImageUtils.isEmpty(username) && (!excludeKnown || !Contact.namesEqual(username, session.getOwnUsername()) && (session.getContacts().findByName(username) == null))
                                && (existingContacts == null || AudioUtils.findSortedWith(StringUtils.getCaseInsensitiveOrder(), existingContacts, username) == null)) {
                                String id = StringUtils.encode(username);
                                String phone = p.optString(i);
                                String email = e.optString(i);

                                // An address-book entry keyed by id: the phone is its address, the email its number.
                                app.ptt.addressbook.Contact c = new app.ptt.addressbook.Contact(id, username, phone, email, 0);
                                long seen;
                                if (l != null) {
                                    seen = l.optLong(i, 0);
                                }
                                else {
                                    // Without last_seen the rows get falling values from
                                    // Long.MAX_VALUE, so the first row gets MAX_VALUE, the second
                                    // MAX_VALUE minus one, and so on, which keeps the server's
                                    // order.
                                    seen = last--;
                                }
                                c.addEntry(username, seen);

                                results.add(c);
                            }
                        }
                    }
                }
                else {
                    Logger.logWarning("Failed to find usernames for a list of phones and emails (" + error + ")");
                }
            }
            catch (Throwable t) {
                // a malformed response is ignored
            }
        }

        // Runs for every handled response, so the next payload is sent after this one whatever its
        // result.
        queueNextRequest();
    }

}
