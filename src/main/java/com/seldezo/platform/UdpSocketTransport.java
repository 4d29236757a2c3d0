/*
 * Implements Peer over a DatagramSocket: isAvailable binds the socket and marks it listening,
 * enqueue resolves the destination that write uses, read receives one datagram into a new frame,
 * and close releases everything. An instance built from another shares its socket without owning
 * it, so its close leaves that socket open. flush and close set interrupted and send a one-byte
 * datagram to the socket's own local address and port, which makes a waiting read return null.
 */
package com.seldezo.platform;

import app.expiry.AudioFrame;
import app.expiry.Peer;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.ServerAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpSocketTransport implements Peer {
	private DatagramSocket socket = null;
	private InetAddress address = null;
	private ServerAddress endpoint = null;
	private int port = 0;
	private boolean ownsSocket = true;
	private boolean listening = false;
	private boolean interrupted = false;
	private String error = null;

	public UdpSocketTransport() {
	}

	/**
	 * The peer must be a UdpSocketTransport or the cast fails; ownsSocket false stops close from
	 * closing the shared socket and stops isAvailable from opening a new one.
	 */
	public UdpSocketTransport(Peer peer) {
		if (peer != null) {
			ownsSocket = false;
			socket = ((UdpSocketTransport)peer).socket;
		}
	}

	@Override
	public boolean isReady() {
		return (socket != null);
	}
	
	@Override
	public String getName() {
		return error;
	}

	/**
	 * An unresolvable host leaves address null with an error while port and endpoint are still
	 * updated, so write fails with "Unknown destination" until a later enqueue resolves.
	 */
	@Override
	public void enqueue(ServerAddress info) {
		error = null;
		if ((info == null) || !info.isValid()) {
			error = "Invalid address";
			return;
		}
		try {
			address = InetAddress.getByName(info.getHost());
		} catch (UnknownHostException ex) {
			address = null;
			error = "Unknown host";
		}
		port = info.getPort();
		endpoint = info;
	}
	
	/**
	 * Resets ownsSocket to true, so after close this instance is standalone and isAvailable may
	 * bind a fresh socket.
	 */
	@Override
	public void close() {
		error = null;
		if (listening) {
			DatagramSocket current = this.socket;
			if ((current != null) && listening) {
				interrupted = true;
				byte[] buffer = new byte[] { 0 };
				int localPort = current.getLocalPort();
				if (localPort != -1) {
					DatagramPacket packet = new DatagramPacket(buffer, 0, 1, current.getLocalAddress(), localPort);
					try {
						current.send(packet);
					} catch (Throwable ex) {
					}
				}
			}
		}
		DatagramSocket socket = this.socket;
		this.socket = null;
		if (ownsSocket && (socket != null)) {
			socket.disconnect();
			socket.close();
		}
		address = null;
		port = 0;
		listening = false;
		ownsSocket = true;
	}

	@Override
	public int getCount() {
		DatagramSocket socket = this.socket;
		return (socket != null) ? socket.getLocalPort() : 0;
	}
	
	/**
	 * Same DSCP marking as the TCP transport: true sets Expedited Forwarding (0xB8), false clears
	 * the class to 0.
	 */
	@Override
	public void setPaused(boolean highPriority) {
		DatagramSocket socket = this.socket;
		if (socket != null) {
			final int DSCP_EF = 0x2E << 2;
			int trafficClass = highPriority ? DSCP_EF : 0;
			try {
				socket.setTrafficClass(trafficClass);
				LogKt.logInfo("New UDP socket class: " + socket.getTrafficClass());
			} catch (SocketException ex) {
				LogKt.logException("Failed to set socket traffic class for " + socket.getInetAddress(), ex);
			}
		}
	}

	@Override
	public boolean write(byte[] buffer, int offset, int count) {
		error = null;
		DatagramSocket socket = this.socket;
		if (socket == null) {
			error = "Not connected";
			return false;
		}
		if (!((buffer != null) && (offset >= 0) || (count > 0) || (buffer != null) && ((offset + count) <= buffer.length))) {
			error = "Invalid data";
			return false;
		}
		if (address == null) {
			error = "Unknown destination";
			return false;
		}
		DatagramPacket packet = new DatagramPacket(buffer, offset, count, address, port);
		try {
			socket.send(packet);
		} catch (IOException e) {
			error = "Can't send data";
			return false;
		}
		return true;
	}

	/**
	 * Only a listening, owning instance sends the wake-up; interrupted stays set until isAvailable
	 * binds a new socket, so every read on this socket returns null until then.
	 */
	@Override
	public void flush() {
		DatagramSocket socket = this.socket;
		if ((socket != null) && listening) {
			interrupted = true;
			byte[] buffer = new byte[] { 0 };
			int localPort = socket.getLocalPort();
			if (localPort != -1) {
				DatagramPacket packet = new DatagramPacket(buffer, 0, 1, socket.getLocalAddress(), localPort);
				try {
					socket.send(packet);
				} catch (Throwable ex) {
				}
			}
		}
	}

	/**
	 * Describes the local end: the socket's local address and bound port as a ServerAddress, or
	 * null when there is no socket or the address can't be built.
	 */
	@Override
	public ServerAddress peek() {
		DatagramSocket socket = this.socket;
		if (socket != null) {
			ServerAddress message = null;
			InetAddress originAddress = socket.getLocalAddress();
			if (originAddress != null) {
				try {
					message = new ServerAddress(originAddress.getHostAddress(), true);
				} catch (Throwable t) {
					message = null;
				}
			}
			if (message != null) {
				DatagramSocket current = this.socket;
				message.setPort((current != null) ? current.getLocalPort() : 0);
				return message;
			}
		}
		return null;
	}

	@Override
	public ServerAddress poll() {
		return endpoint;
	}

	/**
	 * Binds only when this instance owns its socket and has none yet; a port outside 1..65535
	 * binds an ephemeral port instead, and receives then time out after 5 seconds.
	 */
	@Override
	public boolean isAvailable(int port) {
		error = null;
		if (ownsSocket && (socket == null)) {
			interrupted = false;
			if ((port < 1) || (port > 65535)) {
				port = 0;
			}
			try {
				socket = (port > 0) ? new DatagramSocket(port) : new DatagramSocket();
				socket.setSoTimeout(5 * 1000);
				listening = true;
			} catch (Exception ex) {
				error = "Can't start listening";
				socket = null;
			}
		}
		return (socket != null);
	}

	/**
	 * Receives into a fresh 1000-byte buffer, so longer datagrams are cut to 1000 bytes. A
	 * timeout, an interrupt wake-up or an empty datagram all return null, but only a timeout or
	 * other failure sets error.
	 */
	@Override
	public AudioFrame read() {
		error = null;
		DatagramSocket socket = this.socket;
		if (socket == null) {
			error = "Not listening";
			return null;
		}
		byte[] buffer = new byte[1000];
		DatagramPacket packet;
		try {
			// receive overwrites the packet's address and port with the sender's, which become the
			// frame's origin below.
			packet = new DatagramPacket(buffer, 0, 1000, address, port);
			socket.receive(packet);
		} catch (Throwable t) {
			error = "Can't read data (" + t.getClass() + "; " + t.getMessage() + ")";
			return null;
		}

		int offset = packet.getOffset();
		int count = packet.getLength();
		if (interrupted || (offset < 0) || (count <= 0)) {
			return null;
		}

		ServerAddress message = null;
		InetAddress originAddress = packet.getAddress();
		if (originAddress != null) {
			try {
				message = new ServerAddress(originAddress.getHostAddress(), true);
			} catch (Throwable t) {
				message = null;
			}
		}
		if (message != null) {
			message.setPort(packet.getPort());
		}
		return new AudioFrame(buffer, offset, count, message);
	}
}
