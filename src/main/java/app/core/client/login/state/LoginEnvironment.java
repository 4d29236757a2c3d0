package app.core.client.login.state;

/**
 * The network a sign in is made on (ClientCore.getEnvironment()), kept with its LoginReason.
 */
public final class LoginEnvironment {
	private final String networkUrl;

	public LoginEnvironment(String networkUrl) {
		this.networkUrl = (networkUrl != null) ? networkUrl : "";
	}

	public String getNetworkUrl() {
		return networkUrl;
	}
}
