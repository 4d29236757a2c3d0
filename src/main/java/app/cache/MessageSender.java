/*
 * Declares a sender that sends messages, requests, acknowledgements, binary payloads and status
 * for a key, name and type, along with shutdown, cancel and a running check. Send calls that take
 * a listener return a RefCountedHandle.
 */
package app.cache;

import app.contacts.avatar.ContactRecord;
import app.session.BooleanHolder;

public interface MessageSender {
    void shutdown();

    void cancel(int code);

    RefCountedHandle sendMessage(String key, String name, int type, long id, String extra, ImageListener imageListener, Object state, BooleanHolder cancelToken);

    RefCountedHandle sendRequest(ContactRecord contactRecord, String name, ImageListener imageListener, Object state, BooleanHolder cancelToken);

    void sendAck(String key, String name, int type, long id);

    void sendBinary(String key, String name, int type, long id, byte[] data);

    boolean isRunning();

    void sendStatus(String key, String name, int type);
}
