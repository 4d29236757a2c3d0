/*
 * Interface for a voice connection that connects to a ServerAddress, sends byte arrays, receives
 * into a ProtocolParser and reports progress and timeouts; BaseVoiceConnection supplies state
 * tracking and TcpConnection the socket work.
 */
package app.expiry;

import app.device.Gate;

import com.seldezo.core.ServerAddress;

public interface VoiceConnection {
	void reset();

	String getErrorMessage();

	String getProtocol();

	String getRemoteAddress();

	String getStatusText();

	boolean isSecure();

	int getTimeout();

	void setTimeout(int timeout);

	boolean isReceived();

	boolean isSending();

	boolean isSent();

	boolean isReceiving();

	void setCallback(Gate callback);

	int connect(ServerAddress address);

	void disconnect();

	boolean isConnected();

	int receive(ProtocolParser parser);

	int send(byte[] data);
}
