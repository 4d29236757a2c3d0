package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.Map;

/**
 * Public interface to the Mobile Device Agent
 */
@SuppressWarnings("unused")
public interface IMdaClient {
    /**
     * Checks if there is an active connection to the MDA service
     *
     * @return whether the client is connected to the MDA service
     */
    boolean isConnected();

    /**
     * Checks if the caller can set user credentials into the MDA
     *
     * @return the result reported by MDA, or <code>MdaSdkResult.exceptionOnSdkClientSide</code> when the client is not connected
     */
    MdaSdkResult checkCanSetUserCredentials();

    /**
     * Returns the <code>IMdaUserIdentity</code> of the currently logged in user
     *
     * @return the <code>IMdaUserIdentity</code> object of currently logged in user
     * @throws MdaSdkException when the client is not connected to MDA
     */
    IMdaUserIdentity getUserIdentity() throws MdaSdkException;

    /**
     * Returns the current MDA state to check MDA SDK availability
     *
     * @return the current <code>MdaState</code>
     * @throws MdaSdkException when the client is not connected to MDA
     */
    MdaState getMdaState() throws MdaSdkException;

    /**
     * Returns server-side api version
     *
     * @return server API version
     * @throws MdaSdkException when the client is not connected to MDA
     */
    long getServerApiVersion() throws MdaSdkException;

    /**
     * Retrieves user credentials and explicit fields
     *
     * @param fields requested credential fields
     * @return the <code>IMdaUserCredentials</code> object of currently logged in user with the requested credential fields
     * @throws MdaSdkException when the client is not connected to MDA
     */
    IMdaUserCredentials getUserCredentials(CredentialField... fields);

    /**
     * Retrieves user credentials and explicit fields by their ids
     *
     * @param fieldIds requested credential field ids.
     * @return the <code>IMdaUserCredentials</code> object of currently logged in user with the requested credential fields
     * @throws MdaSdkException when the client is not connected to MDA
     */
    IMdaUserCredentials getUserCredentials(String... fieldIds) throws MdaSdkException;

    /**
     * Retrieves all the user credentials stored in MDA
     *
     * @return the <code>IMdaUserCredentials</code> object of currently logged in user
     * @throws MdaSdkException when the client is not connected to MDA
     */
    IMdaUserCredentials getUserCredentials() throws MdaSdkException;

    /**
     * Connects the SDK client to the MDA service
     *
     * @param listener to get connection events
     * @throws InvalidParameterException if listener is null
     */
    void connect(IMdaServiceConnectionListener listener);

    /** Disconnects the SDK client from MDA service as well as from MDA event services */
    void disconnect();

    /**
     * Sets additional credential fields in MDA
     *
     * @param newUserCredentials the dictionary containing new credential fields
     */
    void setUserCredentials(Map<CredentialField, SecureString> newUserCredentials);

    /**
     * Subscribes for MDA event
     *
     * @param event MDA event to subscribe on
     * @param mdaEventsListener listener for MDA events
     * @throws MdaSdkException when the client is not connected to MDA
     * @throws InvalidParameterException in case of any invalid parameters
     */
    void subscribeForMdaEvent(MdaEvent event, IMdaEventsListener mdaEventsListener) throws MdaSdkException;

    /**
     * Subscribes for MDA events
     *
     * @param mdaEventsListener listener for all MDA events
     * @throws InvalidParameterException in case of null listener
     */
    void subscribeForMdaEvents(IMdaEventsListener mdaEventsListener);

    /** Unsubscribes from all MDA events */
    void unsubscribeFromMdaEvents();

    /**
     * Sends a log record to MDA
     *
     * @param severity of log record
     * @param message value to save
     * @throws InvalidParameterException in case of null message or null severity
     */
    void log(MdaLogSeverity severity, String message);
}
