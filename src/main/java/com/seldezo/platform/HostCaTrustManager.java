/*
 * Checks TLS server certificate chains against one bundled root CA, chosen by host. Hosts listed
 * in KNOWN_HOSTS, matched without regard to case, use one CA asset; every other host uses another.
 * Each CA is loaded lazily from app assets into an in-memory key store, and the resulting platform
 * X509TrustManager is cached in a static field that all instances share. A failed load leaves that
 * field null, so a later instance tries again. checkServerTrusted rejects a missing manager, an
 * empty chain or a blank auth type, then wraps each certificate before delegating.
 */
package com.seldezo.platform;

import android.os.SystemClock;

import app.device.Clock;
import app.expiry.CertificateWrapper;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.ui.SeldezoBaseApplication;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HostCaTrustManager implements X509TrustManager {

    /**
     * Volatile so that the double-checked load in the constructor publishes a fully built manager
     * to other threads.
     */
    private static volatile X509TrustManager knownHostCaTrustManager;

    private static volatile X509TrustManager otherHostCaTrustManager;

    private static final String[] KNOWN_HOSTS = new String[] {
            "tls.consumer.example",
            "tls.work.example"
    };

    private final String host;
    private final X509TrustManager trustManager;

    public HostCaTrustManager(String host) {
        this.host = host;
        X509TrustManager trustManager;
        if (isKnownHost(host)) {
            if (knownHostCaTrustManager == null) {
                synchronized (HostCaTrustManager.class) {
                    // Checked again inside the lock so that two threads racing past the first
                    // check load the asset only once.
                    if (knownHostCaTrustManager == null) {
                        knownHostCaTrustManager = loadCaTrustManager("seldezo-root-ca.crt");
                    }
                }
            }
            // May still be null if loading failed; checkServerTrusted then rejects every chain for
            // this instance.
            trustManager = knownHostCaTrustManager;
        } else {
            if (otherHostCaTrustManager == null) {
                synchronized (HostCaTrustManager.class) {
                    if (otherHostCaTrustManager == null) {
                        otherHostCaTrustManager = loadCaTrustManager("zes-root-ca.crt");
                    }
                }
            }
            trustManager = otherHostCaTrustManager;
        }
        this.trustManager = trustManager;
    }

    /**
     * Wraps a collection of certificates and returns a wrapped collection.
     */
    private X509Certificate[] wrapCertificates(X509Certificate[] certificates) {
        // An empty array is returned as is. Otherwise a new array holds one CertificateWrapper per
        // entry, in the same order, and the caller's array is left unchanged.
        if (certificates.length > 0) {
            X509Certificate[] results = new X509Certificate[certificates.length];
            for (int n = 0; n < certificates.length; n ++) {
                results[n] = new CertificateWrapper(certificates[n]);
            }
            certificates = results;
        }
        return certificates;
    }

    /**
     * Returns true if the host is one of the known hosts.
     */
    public static boolean isKnownHost(String host) {
        // A null host never matches. Any index from 0 upward means the host is listed, so a known
        // host written in different case still counts.
        return host != null && AudioUtils.indexOfStringIgnoreCase(KNOWN_HOSTS, host) > -1;
    }

    /**
     * Returns a trust manager that trusts the root CA stored in the given asset.
     */
    private static X509TrustManager loadCaTrustManager(String assetName) {
        int none = Clock.NONE;
        long started = SystemClock.elapsedRealtime();
        X509TrustManager trustManager = null;
        InputStream certificate = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            certificate = SeldezoBaseApplication.getInstance().getAssets().open(assetName);
            Certificate ca = certificateFactory.generateCertificate(certificate);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Loading with a null stream and password creates an empty key store, which must
            // happen before setCertificateEntry can be called.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Only the first manager is used, and it must be an X509TrustManager; otherwise the
            // method falls through to the catch and returns null.
            if ((trustManagers == null) || (trustManagers.length <= 0) || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new Exception("No valid trust managers returned");
            }
            trustManager = (X509TrustManager)trustManagers[0];
            LogKt.logVerbose("Loaded Example CA from " + assetName + " in " + (SystemClock.elapsedRealtime() - started) + " ms");
        } catch (Exception ex) {
            LogKt.logWarning("Failed to load Example CA: " + ex);
        } finally {
            // Runs on every path, so the asset stream is released after both success and failure.
            StringUtils.closeQuietly(certificate);
        }
        return trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The checks run in order: manager, chain, then auth type. The first failure decides the
        // exception message.
        if (trustManager == null) {
            throw new CertificateException("No CA trust manager available");
        }
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Empty certificate chain");
        }
        if (authType == null || authType.isEmpty()) {
            throw new CertificateException("Missing authentication type");
        }
        // The delegate sees the wrapped copies, not the certificates the caller passed in.
        trustManager.checkServerTrusted(wrapCertificates(chain), authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
