package com.seldezo.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Test support (not a test): the app's fixed HTTPS service hosts brought to this machine. The JVM's HTTPS proxy
 * setting points at a local socket that records the host:port each request asks for (its CONNECT line) and then
 * either refuses the tunnel (target port 0, as a network that is down) or ends the TLS with a certificate made
 * here, which the JVM trusts while this runs, and hands the plain request on to the stub server on the target port.
 * The JVM's HTTP proxy setting points at the same socket: plain HTTP requests to the fixed hosts go on to the stub as
 * they came (their request line names the host).
 */
public final class ServiceProxy implements AutoCloseable {
	private static final char[] PASSWORD = "test".toCharArray();
	private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final int target;
	private final SSLSocketFactory serverTls;
	private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	private final String oldHost = System.getProperty("https.proxyHost");
	private final String oldPort = System.getProperty("https.proxyPort");
	private final String oldHttpHost = System.getProperty("http.proxyHost");
	private final String oldHttpPort = System.getProperty("http.proxyPort");
	public final List<String> hosts = new CopyOnWriteArrayList<>();

	public ServiceProxy(int target) throws Exception {
		this.target = target;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=service proxy");
		cert.setSerialNumber(BigInteger.ONE);
		cert.setIssuerDN(name);
		cert.setSubjectDN(name);
		cert.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		cert.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		cert.setPublicKey(pair.getPublic());
		cert.setSignatureAlgorithm("SHA256WithRSA");
		X509Certificate certificate = cert.generate(pair.getPrivate());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("proxy", pair.getPrivate(), PASSWORD, new Certificate[] {certificate});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		serverTls = server.getSocketFactory();
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("proxy", certificate);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		Thread thread = new Thread(this::serve, "service proxy");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try {
				Socket c = socket.accept();
				new Thread(() -> tunnel(c), "service proxy tunnel").start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void tunnel(Socket c) {
		try (Socket client = c) {
			InputStream in = client.getInputStream();
			String first = line(in);
			StringBuilder head = new StringBuilder();
			for (String h = first; !h.isEmpty(); h = line(in)) {
				head.append(h).append("\r\n");
			}
			hosts.add(first.split(" ")[1]);
			OutputStream out = client.getOutputStream();
			if (target == 0) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			if (!first.startsWith("CONNECT ")) {
				// A plain HTTP request to a proxy (absolute URL): handed on as it came.
				try (Socket stub = new Socket(InetAddress.getLoopbackAddress(), target)) {
					stub.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
					Thread up = new Thread(() -> copy(client, stub), "service proxy up");
					up.start();
					copy(stub, client);
				}
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			SSLSocket tls = (SSLSocket) serverTls.createSocket(client, "127.0.0.1", client.getPort(), true);
			tls.setUseClientMode(false);
			try (Socket stub = new Socket(InetAddress.getLoopbackAddress(), target)) {
				Thread up = new Thread(() -> copy(tls, stub), "service proxy up");
				up.start();
				copy(stub, tls);
				tls.close();
			}
		} catch (Exception e) {
			// the app or the stub closed the connection
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.getOutputStream().flush();
			if (!(to instanceof SSLSocket)) {
				to.shutdownOutput();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) >= 0 && ch != '\n') {
			if (ch != '\r') {
				b.write(ch);
			}
		}
		return b.toString(StandardCharsets.US_ASCII);
	}

	private static void restore(String name, String value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}

	@Override
	public void close() throws IOException {
		restore("https.proxyHost", oldHost);
		restore("https.proxyPort", oldPort);
		restore("http.proxyHost", oldHttpHost);
		restore("http.proxyPort", oldHttpPort);
		HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
		socket.close();
	}
}
