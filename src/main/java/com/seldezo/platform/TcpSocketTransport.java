/*
 * Implements Transport over a plain or TLS TCP socket: offer connects and opens both streams,
 * write sends data in chunks of at most 2048 bytes, read pulls from the input stream, and close
 * tears everything down. A static WriteWatchdog shared by all instances registers the socket
 * before each chunk write and closes it if the write is still pending after about ten seconds. The
 * error string is cleared at the start of offer, write, read and close, set to a message on
 * failure, and exposed through getHost.
 */
package com.seldezo.platform;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

import app.device.BackgroundTask;
import app.expiry.Transport;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;
import com.seldezo.core.Timers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class TcpSocketTransport implements Transport {
	// Closes sockets whose writes stay blocked for more than 10 seconds
	private static class WriteWatchdog implements Timers.Listener {
		/**
		 * One pending write: the socket and a deadline ten seconds of elapsed realtime after
		 * registration.
		 */
		private static class SocketEntry {
			private long m_end;
			private Socket m_socket;

			public SocketEntry(Socket socket) {
				m_end = SystemClock.elapsedRealtime() + (10 * 1000);
				m_socket = socket;
			}

			public boolean isAlive(long currentTime) {
				return currentTime < m_end;
			}

			public void closeSocket() {
				try {
					m_socket.close();
				} catch (Throwable t) {
				}
			}
		}

		/**
		 * Entries are appended under the lock with the same fixed delay, so the list stays ordered
		 * by deadline and onTimerTick can stop at the first live entry.
		 */
		private LinkedList<SocketEntry> m_pending = new LinkedList<SocketEntry>();
		/**
		 * Id of the scheduled check task, or -1 when none is scheduled.
		 */
		private long m_timerId = -1;

		/**
		 * Closes and drops expired entries from the head of the list, then cancels the timer once
		 * nothing is pending, so checks run only while writes are outstanding.
		 */
		@Override
		public synchronized void onTimerTick(long id) {
			long currentTime = SystemClock.elapsedRealtime();
			Iterator<SocketEntry> it = m_pending.iterator();
			while (it.hasNext()) {
				SocketEntry entry = it.next();
				if (!entry.isAlive(currentTime)) {
					it.remove();
					entry.closeSocket();
					LogKt.logError("Detected blocked tcp write, killing socket");
				} else {
					break;
				}
			}
			if (m_pending.isEmpty()) {
				TimerManager scheduler = TaskScheduler.getInstance();
				scheduler.cancelTask(m_timerId);
				m_timerId = -1;
			}
		}

		/**
		 * Returns the entry itself as an opaque token for removeSocket; a timer is scheduled only
		 * when none is running.
		 */
		synchronized Object addSocket(Socket socket) {
			SocketEntry entry = new SocketEntry(socket);
			m_pending.add(entry);
			if (m_timerId < 0) {
				TimerManager scheduler = TaskScheduler.getInstance();
				m_timerId = scheduler.scheduleTask(5000, 0, this, "socket diaper");
			}
			return entry;
		}

		/**
		 * Matches by identity, so only the exact token from addSocket is removed; a null or
		 * unknown token is ignored.
		 */
		synchronized void removeSocket(Object socketEntry) {
			if (socketEntry != null) {
				Iterator<SocketEntry> it = m_pending.iterator();
				while (it.hasNext()) {
					if (it.next() == socketEntry) {
						it.remove();
						break;
					}
				}
			}
		}

		/**
		 * Cancels the timer and copies the pending entries under the lock, then closes those
		 * sockets on a background task so blocking closes do not hold the watchdog lock.
		 */
		void closeAll() {
			final LinkedList<SocketEntry> entries;
			synchronized(this) {
				TimerManager scheduler = TaskScheduler.getInstance();
				scheduler.cancelTask(m_timerId);
				m_timerId = -1;
				if (!m_pending.isEmpty()) {
					entries = (LinkedList<SocketEntry>)m_pending.clone();
					m_pending.clear();
				} else {
					entries = null;
				}
			}
			if (entries != null) {
				new BackgroundTask("close sockets") {
					@Override
					protected void doWork() {
						for (SocketEntry entry : entries) {
							entry.closeSocket();
						}
					}
				}.start();
			}
		}
	}

	public static void shutdownWatchdog() {
		watchdog.closeAll();
	}

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private ServerAddress endpoint;
	private String error = null;
	private boolean tlsError;

	/**
	 * Builds an unconnected socket from a TLS context whose only trust manager is a
	 * HostCaTrustManager for the given host. Below API 22, TLSv1.2 is appended to the enabled
	 * protocols when absent, keeping the existing ones.
	 */
	@SuppressLint("ObsoleteSdkInt")
	private Socket createTlsSocket(String host) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new HostCaTrustManager(host) }, null);
		SocketFactory factory = context.getSocketFactory();
		Socket socket = factory.createSocket();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			String[] protocols = ssl.getEnabledProtocols();
			if (AudioUtils.indexOfString(protocols, "TLSv1.2") < 0) {
				List<String> set = new ArrayList<String>();
				if (protocols != null) {
					Collections.addAll(set, protocols);
				}
				set.add("TLSv1.2");
				String[] arr = new String[set.size()];
				ssl.setEnabledProtocols(set.toArray(arr));
			}
		}
		return socket;
	}

	private static final WriteWatchdog watchdog = new WriteWatchdog();

	@Override
	public boolean isOpen() {
		return (socket != null && outputStream != null && inputStream != null);
	}

	@Override
	public String getHost() {
		return error;
	}

	/**
	 * Clears error, endpoint and the TLS flag, then connects with a 20 second timeout, using TLS
	 * when the address is primary and its tag as the host for trust checks. The result is whether
	 * both streams are non-null after the attempt.
	 */
	@Override
	public boolean offer(ServerAddress info) {
		Socket connected = null;
		error = null;
		endpoint = info;
		tlsError = false;
		if ((info == null) || !info.isValid()) {
			error = "can't connect: invalid address";
			return false;
		}
		InetSocketAddress address = null;
		try {
			// Any exception while building the address, such as an out-of-range port, is handled
			// like an unresolvable host.
			address = new InetSocketAddress(info.getHost(), info.getPort());
		} catch (Throwable t) {
			address = null;
		}
		if (address == null) {
			error = "can't connect: can't resolve a host";
			return ((outputStream != null) && (inputStream != null));
		}
		try {
			if (info.isPrimary()) {
				socket = createTlsSocket(info.getTag());
			} else {
				socket = new Socket();
			}
			socket.connect(address, 20000);

			// Disable Nagle's algorithm so small packets go out immediately
			socket.setTcpNoDelay(true);
			connected = socket;
		} catch (Throwable t) {
			error = "can't connect: " + t.getMessage();
		}
		if (connected != null) {
			try {
				socket = connected;
				outputStream = connected.getOutputStream();
				inputStream = connected.getInputStream();
			} catch (Throwable t) {
				// Only an SSLException while opening the streams sets tlsError, which isTlsError
				// reports.
				if (t instanceof SSLException) {
					tlsError = true;
				}
				error = "can't connect: can't open IO streams: " + t.getMessage();
			}
		}
		return ((outputStream != null) && (inputStream != null));
	}
	
	/**
	 * Detaches the socket and streams from the fields before closing them, so isOpen is false at
	 * once; each step swallows its own exceptions so one failure does not skip the rest.
	 */
	@Override
	public void close() {
		error = null;
		Socket socket = this.socket;
		this.socket = null;
		if (socket != null) {
			try {
				// Half-closing is skipped for SSL sockets, since SSLSocket does not support
				// shutdownInput and shutdownOutput.
				if (!(socket instanceof SSLSocket)) {
					try {
						socket.shutdownInput();
					} catch (Throwable t) {
					}
					try {
						socket.shutdownOutput();
					} catch (Throwable t) {
					}
				}
				socket.setSoTimeout(1 * 1000);
			} catch (Throwable t) {
			}
			try {
				socket.close();
			} catch (Throwable t) {
			}
		}
		OutputStream out = outputStream;
		outputStream = null;
		if (out != null) {
			try {
				out.close();
			} catch (Throwable t) {
			}
		}
		InputStream in = inputStream;
		inputStream = null;
		if (in != null) {
			try {
				in.close();
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public int getTimeout() {
		Socket socket = this.socket;
		return (socket != null) ? socket.getLocalPort() : 0;
	}

	/**
	 * true marks packets with DSCP Expedited Forwarding: 0x2E shifted left two bits gives 0xB8,
	 * the traffic-class byte with both ECN bits zero; false resets the class to 0.
	 */
	@Override
	public void setBlocking(boolean highPriority) {
		Socket socket = this.socket;
		if (socket != null) {
			final int DSCP_EF = 0x2E << 2;
			int trafficClass = highPriority ? DSCP_EF : 0;
			try {
				socket.setTrafficClass(trafficClass);
				LogKt.logInfo("New TCP socket class: " + socket.getTrafficClass());
			} catch (SocketException ex) {
				LogKt.logException("Failed to set socket traffic class for " + socket.getInetAddress(), ex);
			}
		}
	}

	/**
	 * Sends in chunks of at most 2048 bytes, so 5000 bytes go out as 2048, 2048 and 904. Each
	 * chunk is registered with the watchdog before writing and removed after, so if the watchdog
	 * closes a stalled socket the blocked write throws and this returns false.
	 */
	@Override
	public boolean write(byte[] buffer, int offset, int count) {
		this.error = null;
		OutputStream out = this.outputStream;
		Socket socket = this.socket;
		if ((out == null) || (socket == null)) {
			this.error = "not connected";
			return false;
		}
		if ((buffer == null) || (offset < 0) || (count <= 0)) {
			this.error = "invalid buffer";
			return false;
		}
		Object socketEntry = null;
		try {
			while (count > 0) {
				int toWrite = Math.min(count, 2048);
				socketEntry = watchdog.addSocket(socket);
				// Locking on the socket serialises chunk writes from concurrent callers, one chunk
				// at a time.
				synchronized(socket) {
					out.write(buffer, offset, toWrite);
				}
				watchdog.removeSocket(socketEntry);
				socketEntry = null;
				offset += toWrite;
				count -= toWrite;
			}
		} catch (Exception ex) {
			this.error = "can't send: " + ex;
			return false;
		} finally {
			// A non-null token here means a chunk write threw, so its watchdog entry is still
			// registered and must be dropped.
			if (socketEntry != null) {
				watchdog.removeSocket(socketEntry);
			}
		}
		return true;
	}

	@Override
	public void setTimeout(int timeout) {
		Socket socket = this.socket;
		if (socket != null) {
			try {
				socket.setSoTimeout(timeout);
			} catch (SocketException ex) {
				LogKt.logException("Failed to set socket read timeout for " + socket.getInetAddress(), ex);
			}
		}
	}
	
	/**
	 * Stores value only when ImageUtils.isEmpty reports the current error as empty, so a recorded
	 * error message is kept.
	 */
	@Override
	public void setHost(String value) {
		if (ImageUtils.isEmpty(error)) {
			error = value;
		}
	}

	@Override
	public ServerAddress getMessage() {
		return endpoint;
	}

	/**
	 * True only for a primary endpoint, the same condition offer uses to choose TLS.
	 */
	@Override
	public boolean hasPendingData() {
		ServerAddress endpoint = this.endpoint;
		return (endpoint != null) && endpoint.isPrimary();
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Shuts down only the input side; the output stream stays open.
	 */
	@Override
	public void reset() {
		Socket socket = this.socket;
		if (socket == null) {
			return;
		}
		try {
			socket.shutdownInput();
		} catch (IOException ex) {
		}
	}

	public boolean isTlsError() {
		return tlsError;
	}

	/**
	 * Returns the byte count, -1 with error set on end of stream or failure, or 0 without an error
	 * when the read timeout from setTimeout expires.
	 */
	@Override
	public int read(byte[] buffer, int offset, int count) {
		this.error = null;
		InputStream in = this.inputStream;
		if (in == null) {
			this.error = "not connected";
			return -1;
		}
		if ((buffer == null) || (offset < 0) || (count <= 0)) {
			this.error = "invalid buffer";
			return -1;
		}
		try {
			int read = in.read(buffer, offset, count);
			if (read == -1) {
				this.error = "end of stream";
			}
			return read;
		} catch (SocketTimeoutException ex) {
			return 0;
		} catch (Throwable t) {
			this.error = "can't read: " + t.getClass().getName();
			return -1;
		}
	}

	@Override
	public String toString() {
		Socket socket = this.socket;
		if (socket != null) {
			InetAddress addr = socket.getInetAddress();
			if (addr != null) {
				return addr.toString();
			}
		}
		return "disconnected";
	}
}
