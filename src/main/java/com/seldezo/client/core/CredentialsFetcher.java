/*
 * Fetches network, username and password from an HTTP URL and reports either the credentials or a
 * numeric error code to a listener. fetchCredentials sends a single request with a retry limit.
 * Its callback parses the JSON body, maps the server's "code" field and missing fields onto error
 * codes, and fills in a missing network from the URL host. Both outcomes go through the static
 * report helpers, which run the listener on the task executor when one is given and call it
 * directly otherwise.
 */
package com.seldezo.client.core;

import android.net.Uri;
import android.os.SystemClock;

import app.device.TaskExecutor;
import app.device.StringHelpers;
import app.expiry.HttpRequestClient;
import app.expiry.Link;
import app.expiry.Callback;

import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

public class CredentialsFetcher {

    public interface CredentialsListener {
        void onCredentials(String network, String username, String password);
        void onError(int code);
    }

    private final CredentialsListener listener;
    private final TaskExecutor dispatcher;

    public CredentialsFetcher(TaskExecutor dispatcher, CredentialsListener listener) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    /**
     * The error codes used are 1 when the server reports code 500; 2 for an empty body,
     * unparseable JSON, code 503 or a transport failure; and 3 when fields are missing or empty.
     */
    public void fetchCredentials(final String url) {
        final HttpRequestClient request = new HttpRequestClient();
        final Link link = request;

        // Captured by the callbacks so that each warning can log the time since the request
        // started.
        long startTime = SystemClock.elapsedRealtime();

        request.setListener(new Callback() {
            @Override
            public void onSuccess(Link l, byte[][] data) {
                // The listener is detached first, so this request delivers no further callbacks
                // after its first outcome.
                link.setListener(null);

                if (data == null) {
                    long delta = SystemClock.elapsedRealtime() - startTime;
                    Logger.logWarning("(ASO) Empty response in: " + delta + " ms");
                    reportError(CredentialsFetcher.this, 2);
                    return;
                }

                String body = StringHelpers.joinBytesToString(data);
                // A null joined body becomes "" so that the JSON parser fails and the case is
                // reported as error 2 rather than a null pointer failure.
                if (body == null) {
                    body = "";
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(body);
                }
                catch (Throwable t) {
                    long delta = SystemClock.elapsedRealtime() - startTime;
                    Logger.logWarning("(ASO) Received bad json " + delta + " ms");

                    reportError(CredentialsFetcher.this, 2);
                    return;
                }

                try {
                    // getString throws when "code" is absent, and the outer catch then reports
                    // error 3.
                    String code = json.getString("code");
                    // The comparison is on the string form, so the values must be exactly "500" or
                    // "503"; any other code continues to the credential fields.
                    if (code.equalsIgnoreCase("500")) {
                        reportError(CredentialsFetcher.this, 1);
                        return;
                    }
                    if (code.equalsIgnoreCase("503")) {
                        reportError(CredentialsFetcher.this, 2);
                        return;
                    }

                    // Each of the three fields is required; a missing key throws and is reported
                    // as error 3 by the catch below.
                    String network = json.getString("network");
                    String username = json.getString("username");
                    String password = json.getString("password");

                    // An empty network falls back to the first label of the URL host, for example
                    // host "alpha.beta" gives "alpha".
                    if (ImageUtils.isEmpty(network)) {
                        String hostNetwork = null;
                        try {
                            Uri uri = Uri.parse(url);
                            String host = uri.getHost();
                            if (!ImageUtils.isEmpty(host) && host.contains(".")) {
                                // A host with no dot leaves hostNetwork null, which the check
                                // below then rejects with error 3.
                                hostNetwork = host.substring(0, host.indexOf('.'));
                            }
                        }
                        catch (Exception ex) {
                        }
                        network = hostNetwork;
                    }

                    // Only a complete set of three non-empty values is reported as credentials.
                    if (ImageUtils.isEmpty(network) || ImageUtils.isEmpty(username) || ImageUtils.isEmpty(password)) {
                        reportError(CredentialsFetcher.this, 3);
                        return;
                    }

                    reportCredentials(CredentialsFetcher.this, network, username, password);
                }
                catch (Throwable t) {
                    // Any failure while reading the fields, including a missing key, is reported
                    // as error 3 rather than 2.
                    long delta = SystemClock.elapsedRealtime() - startTime;
                    Logger.logWarning("(ASO) Received invalid json in " + delta + " ms");

                    reportError(CredentialsFetcher.this, 3);
                }
            }

            @Override
            public void onError(Link l, int errorCode, String error) {
                // Every transport error maps to code 2, and the raw error code and text appear
                // only in the log.
                link.setListener(null);

                long delta = SystemClock.elapsedRealtime() - startTime;
                Logger.logWarning("(ASO) Failed to receive credentials in " + delta + " ms (" + errorCode + "; " + error + ")");
                reportError(CredentialsFetcher.this, 2);
            }

        });

        // The retry limit is set before the request is sent so that it applies to the whole
        // exchange.
        request.setMaxRetries(10000);
        Logger.logVerbose("(ASO) Requesting credentials from [" + url + "]");
        request.sendControl(url, null, true, true, null);
    }

    /**
     * With no listener the error is dropped; with an executor the listener runs later on that
     * executor, otherwise it runs on the calling thread.
     */
    static void reportError(final CredentialsFetcher sender, final int code) {
        final CredentialsListener listener = sender.listener;
        final TaskExecutor dispatcher = sender.dispatcher;
        if (listener != null) {
            if (dispatcher == null) {
                listener.onError(code);
            }
            else {
                dispatcher.submit(new Runnable() {
                    public void run() {
                        listener.onError(code);
                    }
                });
            }
        }
    }

    /**
     * Follows the same delivery rule as reportError, with the three values captured as final
     * fields for the posted task.
     */
    static void reportCredentials(final CredentialsFetcher sender, final String network, final String username, final String password) {
        final CredentialsListener listener = sender.listener;
        final TaskExecutor dispatcher = sender.dispatcher;
        if (listener != null) {
            if (dispatcher == null) {
                listener.onCredentials(network, username, password);
            }
            else {
                dispatcher.submit(new Runnable() {
                    public void run() {
                        listener.onCredentials(network, username, password);
                    }
                });
            }
        }
    }
}
