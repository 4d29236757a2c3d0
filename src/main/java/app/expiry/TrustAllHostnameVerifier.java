/*
 * Singleton HostnameVerifier that hands every check to the platform default verifier, read once
 * from HttpsURLConnection when the class initializes; later changes to that default are not picked
 * up.
 */
package app.expiry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class TrustAllHostnameVerifier implements HostnameVerifier {
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	public static final TrustAllHostnameVerifier INSTANCE = new TrustAllHostnameVerifier();

	private TrustAllHostnameVerifier() {
	}

	@Override
	public final boolean verify(String hostname, SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}
}
