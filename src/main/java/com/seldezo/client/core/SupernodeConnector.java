package com.seldezo.client.core;

import android.os.SystemClock;

import app.device.Clock;
import app.device.TaskExecutor;
import app.device.TaskRunner;
import app.device.TriggerQueue;
import app.expiry.ConnectionQuality;
import app.expiry.RelayServer;
import app.roster.Contact;
import app.transport.api.Authenticator;

import com.seldezo.client.core.packet.ProtocolErrorException;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Supernode connector.
 */
public class SupernodeConnector {

	/**
	 * Initializes an instance of the supernode connector.
	 */
	public SupernodeConnector(ClientCore client, ConnectionQuality listener) {
		this.client = client;
		this.listener = listener;
	}
	
	private final ClientCore client;
	private final ConnectionQuality listener;
	
	private final List<ServerAddress> nearestNodes = new ArrayList<ServerAddress>();
	private final List<ServerAddress> supernodes = new ArrayList<ServerAddress>();
	private ServerAddress currentNode = null;
	private String currentAddress = "";
	private Authenticator currentInfo = null;
	private boolean useTls = false;
	private long flags;
	private int[] supernodeIds;
	
	/**
	 * Returns the current network location.
	 */
	public ServerAddress createEndpoint() {
		// The roster's TLS host (getLocation) is the name the supernode's certificate must match.
		return new ServerAddress(currentNode, useTls, client.getCurrentRoster().getLocation());
	}

	/**
	 * Returns the supernode's name.
	 */
	public String getSupernodeAddress() {
		return currentAddress;
	}
	
    /**
     * Returns connection information.
     */
    public Authenticator getConnectionInfo() {
    	return currentInfo;
    }
    
	/**
	 * Returns {@code true} if flag 8 is set in the flags received from the supernode.
	 */
	public boolean isFlag8Set() {
		return (flags & 8L) != 0L;
	}

	/**
	 * Returns {@code true} if flag 1 is set in the flags received from the supernode.
	 */
	public boolean isFlag1Set() {
		return (flags & 0x1) != 0;
	}

	/**
	 * Sets the current network location.
	 */
	public void setCurrentNode(ServerAddress value) {
		currentNode = value;
	}
	
	/**
	 * Returns {@code true} if TLS is enabled.
	 */
	public boolean isTls() {
		return useTls;
	}

	/**
	 * Runs a kick without a cancellation trigger.
	 */
	public void kick(String username, String password) {
		runKick(username, password, null);
	}
	
	/**
	 * Refreshes the list of supernodes from the roster.
	 */
	public void refreshNodes() {
		synchronized (this) {
			ServerAddress[] nodes = client.getCurrentRoster().getChannels();
			supernodeIds = client.getCurrentRoster().getFlags();

			nearestNodes.clear();
			supernodes.clear();
			
			// The lists were just cleared, so ix is always 0 and the swaps below act on the head
			// of the list.
			int ix = nearestNodes.size();
			if (nodes != null) {
				for (ServerAddress a : nodes) {
					ServerAddress saved = new ServerAddress(a);
					nearestNodes.add(saved);
				}
				if (nodes.length > 1) {
					int seed = 0;
					for (int i = 0; i < nodes.length - 1; i++) {
						// Picks a swap partner for index 0. Index 0 is skipped. A repeat of the
						// previous pick is also skipped, because swapping the same pair twice
						// restores the old order.
						int placeholder = ClientState.getInstance().randomInt() % nodes.length;
						if ((placeholder == 0) || (seed == placeholder)) {
							continue;
						}
						seed = placeholder;
						
						ServerAddress a = nearestNodes.get(ix);
						nearestNodes.set(ix, nearestNodes.get(ix + placeholder));
						nearestNodes.set(ix + placeholder, a);
					}
				}
				// At most two nearest nodes are kept. For example, 5 roster nodes end up as the
				// randomized head plus whatever sits at index 1.
				while (nearestNodes.size() > ix + 2) {
					nearestNodes.remove(nearestNodes.size() - 1);
				}
			}
			
			// The persisted last-used list replaces the in-memory supernodes.
			nodes = NetworkConfig.getSavedSupernodes();
			if (nodes != null) {
				for (ServerAddress node : nodes) {
					ServerAddress saved = new ServerAddress(node);
					supernodes.add(saved);
				}
			}
		}
	}
	
	/**
	 * Sets the current list of supernodes.
	 */
	public void setSupernodes(List<ServerAddress> value) {
		synchronized (this) {
			supernodes.clear();
			if (value != null) {
				supernodes.addAll(value);
			}
		}
	}

	/**
	 * Establishes a supernode connection.
	 */
	public void connect(boolean reset, String username, String password, boolean isTls, TriggerQueue cancelTrigger) throws ProtocolErrorException {
		// TLS is stored before discovery because createEndpoint() and every SubscribeTask address
		// read this field.
		this.useTls = isTls;

		LogKt.logVerbose(new StringBuilder("Sign into sn with tls ")
				.append(isTls ? "enabled" : "disabled")
				.toString());

		// if we have a last-used list of supernodes, use the first supernode from this list first
		ServerAddress supernode;
		synchronized (supernodes) {
			supernode = (supernodes.isEmpty()) ? null : supernodes.get(0);
		}

		// if we have a supernode, we can skip this step (where we request the list of nearest supernodes)
		if ((supernode == null) || (!supernode.isValid())) {
			List<ServerAddress> getUrls = null;

			// first, try to contact each known supernode until get the list of nearest from one of them
			while ((getUrls == null) && (!cancelTrigger.isTriggered())) {

				ServerAddress u;
				synchronized (this) {
					u = nearestNodes.size() > 0 ? new ServerAddress(nearestNodes.get(0)) : null;
				}
				if (u == null) {
					break;
				}

				List<ServerAddress> g = buildAlternates(u);

				if (g != null) {
					for (int i = 0; ((i < g.size()) && (getUrls == null) && (!cancelTrigger.isTriggered())); i++) {
						ServerAddress ga = g.get(i);
						if (ga == null) {
							getUrls = null;
							continue;
						}
						SupernodeListRequest gr = new SupernodeListRequest(client, ga, username, password);
						long start = SystemClock.elapsedRealtime();
						gr.run();
						getUrls = gr.getSupernodes();
						// An empty but non-null list still stops both loops. No supernode is
						// picked, so the check below throws.
						if ((getUrls == null) || (getUrls.size() <= 0)) {
							LogKt.logVerbose(
									"(SN) Failed to receive a list of nearest supernodes from " + ga + " for " + (SystemClock.elapsedRealtime() - start) + " ms");
						} else {
							LogKt.logVerbose(
									"(SN) Received a list of nearest supernodes from " + ga + " for " + (SystemClock.elapsedRealtime() - start) + " ms");
						}
					}
				}

				if ((getUrls == null) && (!cancelTrigger.isTriggered())) {
					synchronized (this) {
						for (int ix11 = 0; ix11 < nearestNodes.size(); ) {
							ServerAddress u2 = nearestNodes.get(ix11);
							// All entries with the same host are removed, not just the head,
							// because buildAlternates already tried every known port of that host.
							if (u2.sameHost(u)) {
								nearestNodes.remove(ix11);
								continue;
							}
							ix11++;
						}
					}
				}
			}

			if ((getUrls != null) && !getUrls.isEmpty()) {
				supernode = getUrls.get(0);
			}

			// A failed discovery saves and sets null, which clears both the persisted and
			// in-memory lists.
			NetworkConfig.saveSupernodes(getUrls);
			setSupernodes(getUrls);
		}

		// Error 9 covers both cancellation and finding no valid node. Connection state has not
		// been touched yet.
		if ((cancelTrigger.isTriggered()) || (supernode == null) || (!supernode.isValid())) {
			throw new ProtocolErrorException(9, "can't find nearest supernodes");
		}
		
		// runKick builds its endpoint from currentNode, so it must point at the chosen supernode
		// during the kick.
		currentNode = supernode;
        currentAddress = "";
        currentInfo = null;

		boolean kickByServer = AppGlobals.getCurrentAccount().isActive();
		if ((reset) && (!kickByServer)) {
			runKick(username, password, cancelTrigger);
		}

		// The state is cleared again so that it only holds a node after a subscribe succeeds.
		currentNode = null;
        currentAddress = "";
        currentInfo = null;
		flags = 0;

		// The contacts snapshot is taken once and shared by every subscribe attempt.
		List<ServerAddress> contactsList = client.getContactsSnapshot();

		// the server does the kick itself when it supports it
		boolean kickByServer2 = reset && kickByServer;

		// ask each supernode one by one to connect the session until there is a successful one
		int error = 10;
		while (!cancelTrigger.isTriggered()) {
			ServerAddress u = null;
			synchronized (this) {
				if (supernodes.size() > 0) {
					ServerAddress a = supernodes.get(0);
					if (a != null) {
						u = new ServerAddress(a);
					}
				}
			}
			if (u == null) {
				break;
			}
			
			List<ServerAddress> g = buildAlternates(u);
			if (g != null) {
				for (int i = 0; ((i < g.size()) && (!cancelTrigger.isTriggered())); i++) {
					ServerAddress ga = g.get(i);
					if (cancelTrigger.isTriggered()) {
						error = 10;
						break;
					}

					long start = SystemClock.elapsedRealtime();
					SubscribeTask task = new SubscribeTask(client, new ServerAddress(ga, useTls, client.getCurrentRoster().getLocation()), username, password, contactsList, kickByServer2);
					// The cancel hook lets the trigger abort the blocking run(). It is removed
					// afterwards so a later trigger does not hit a finished task.
					Runnable runnable = task::cancel;
					cancelTrigger.enqueue(runnable);
					LogKt.logVerbose("(SN) Connecting to sn at " + ga);
					task.run();
					cancelTrigger.cancel(runnable);
					if (cancelTrigger.isTriggered()) {
						error = 10;
						break;
					}
					
					List<ServerAddress> channels = task.getLocations();
					String sn = task.getSn();
					Authenticator key = task.getSnKey();
					// Success needs a non-empty sn name, at least one channel and a key. Anything
					// else counts as a failed attempt.
					if (!StringUtils.isEmpty(sn) && (channels != null) && (!channels.isEmpty()) && (key != null)) {
						if (listener != null) {
							listener.endReconnect();
						}

                        this.currentAddress = sn;
						currentNode = ga;
                        this.currentInfo = key;
						// isFlag1Set() and isFlag8Set() read these bits.
						flags = task.getShiftTimeout();

                        AppGlobals.getCurrentAccount().setUsersCount(task.getPacketLimit());
						client.setChannels(channels);
						client.setMediaKey(task.getMediaKey());
						client.setOfflineMessageDuration(task.getOfflineDelayMs());

						long time = task.getTimestamp();
						// A non-positive timestamp leaves the clock as it is.
						if (time > 0) {
							Clock.setServerTime(time);
						}

						{
							RelayServer.getInstance().setTcpPipe(task.getRoute());
							// The relay's snka starts, and its rlka goes by UDP to the supernode (unless TCP-only).
							RelayServer.getInstance().onConnectComplete(ga);
						}

						LogKt.logVerbose("(SN) Connected to sn " + sn + " at " + ga + " in " + (SystemClock.elapsedRealtime() - start) + " ms" + (useTls ? " using TLS" : ""));
						error = -1;
						break;
					}
					
					LogKt.logWarning("(SN) Failed to connect to sn at " + ga + " for " + (SystemClock.elapsedRealtime() - start) + " ms" + (useTls ? " using TLS" : ""));
					error = task.getRetryLimit();
				}
				
				if (error == -1) {
					break;
				}
			}
			
			// After all ports of u fail, every entry matching u is removed so the next pass moves
			// on. Nothing is removed on cancellation.
			if (!cancelTrigger.isTriggered()) {
				synchronized (this) {
					for (int ix = 0; ix < supernodes.size(); ) {
						ServerAddress a = supernodes.get(ix);
						if (a.matches(u)) {
							supernodes.remove(ix);
							continue;
						}
						ix++;
					}
				}
			}
		}
		
		// On failure the persisted list is dropped, so the next connect rediscovers supernodes.
		if ((error != -1) || (currentNode == null) || (!currentNode.isValid())) {
			NetworkConfig.saveSupernodes(null);
			throw new ProtocolErrorException(error, "can't connect to a supernode");
		}
	}

	/**
	 * Runs kick on starting a session.
	 * @param username
	 * 		Account username.
	 * @param password
	 * 		Account password.
	 * @param cancelTrigger
	 * 		Dispatcher for watching connection cancelling, may be {@code null}.
	 */
	private void runKick(String username, String password, TriggerQueue cancelTrigger) {
		// ask for the old locations of the account
		ServerAddress localAddress = createEndpoint();
		LogKt.logVerbose("(SN) Starting a kick through " + localAddress);
		List<ServerAddress> old2 = client.getContactsSnapshot();
		FindChannelRequest gr = new FindChannelRequest(client, username, false, localAddress);

		long start = SystemClock.elapsedRealtime();
		{
			Runnable runnable = null;
			if (cancelTrigger != null) {
				runnable = gr::cancel;
				cancelTrigger.enqueue(runnable);
			}
			gr.run();
			if (cancelTrigger != null) {
				cancelTrigger.cancel(runnable);
			}
		}
		// Results are ignored once cancelled.
		if ((cancelTrigger == null) || (!cancelTrigger.isTriggered())) {
			List<ServerAddress> old = gr.getLocations();
			long elapsed = SystemClock.elapsedRealtime() - start;
			if ((old != null) && !old.isEmpty()) {
				LogKt.logVerbose("(SN) Extracting of old locations took " + elapsed + " ms");
				for (int i = 0; i < old.size();) {
					ServerAddress a = old.get(i);
					// Only locations with priority above 10 that are absent from the current
					// contacts snapshot are kicked.
					boolean actual = ((a.getPriority() > 10) && !old2.contains(a));
					if (actual) {
						++i;
					} else {
						old.remove(i);
					}
				}
				if (old.isEmpty()) {
					LogKt.logVerbose("(SN) Skipping a kick");
				} else {
					long kickStart = SystemClock.elapsedRealtime();
					LogKt.logVerbose("(SN) Performing a kick");

					RedirectStatusRequest rr = new RedirectStatusRequest(client, username, password, old, createEndpoint());
					// Without a trigger, as from kick(), the redirect runs asynchronously and its
					// time is logged on completion. With a trigger it blocks and stays
					// cancellable.
					if (cancelTrigger == null) {
						rr.execute(null, new ElapsedTimeLogger(kickStart));
					} else {
						Runnable runnable = rr::cancel;
						cancelTrigger.enqueue(runnable);
						rr.run();
						cancelTrigger.cancel(runnable);
						if (!cancelTrigger.isTriggered()) {
							LogKt.logVerbose(new StringBuilder("(SN) Sync kicking took ")
									.append(SystemClock.elapsedRealtime() - kickStart)
									.append(" ms")
									.toString());
						}
					}
				}
			} else {
				// A null error with no locations means the lookup succeeded but found nothing.
				String error = gr.getErrorMessage();
				if (error == null) {
					LogKt.logVerbose("(SN) No old locations were found");
				} else {
					LogKt.logWarning("(SN) Extracting of old locations failed in " + elapsed + " ms (" + error + ")");
				}
			}
		}
	}
	
	/**
	 * Sends a request to the connected supernode if there is one.
	 */
	public void startSession(String username, String password) {
		if (currentNode != null) {
			new StatusUnsubscribe(client, username, password).run();
		}
	}
	
	/**
	 * Sends the status update request to the connected supernode.
	 */
	public void updateStatus(int status, String message, TaskExecutor ipq, Runnable success, Runnable failure, TriggerQueue cancelTrigger) {
		ServerAddress node = currentNode;
		if ((node == null) || (!node.isValid())) {
			// Failure is reported through ipq, not on the calling thread.
			TaskRunner.runWith(failure, ipq);
			return;
		}
		if (cancelTrigger != null) {
			if (cancelTrigger.isTriggered()) {
				TaskRunner.runWith(failure, ipq);
				return;
			}
		}
		StatusUpdateRequest su = new StatusUpdateRequest(client, status, message, AppGlobals.getRoster());
		Runnable runnable = null;
		if (cancelTrigger != null) {
			runnable = su::cancel;
			cancelTrigger.enqueue(runnable);
		}
		LogKt.logVerbose(new StringBuilder("(SN) Update status to ")
				.append(Contact.statusName(status))
				.append(", cr ")
				.append(client.getUnreadCount())
				.append(", ts ")
				.append(su.getProfileTs())
				.toString());
		// The completion callback removes the cancel hook before dispatching success or failure.
		su.execute(ipq, new StatusUpdateRunnable(cancelTrigger, runnable, su, success, failure));
	}

	// builds the address itself and its copies with each of the other known ports
	private List<ServerAddress> buildAlternates(ServerAddress u) {
		// Returns null when there is no host. The callers then drop that entry.
		if ((u == null) || (!u.hasHost())) {
			return null;
		}
		
		ArrayList<ServerAddress> g = new ArrayList<ServerAddress>();
		ServerAddress ga = new ServerAddress(u);
		int usedPort = 0;
		if (ga.hasValidPort()) {
			usedPort = ga.getPort();
			ServerAddress ga2 = new ServerAddress(ga);
			g.add(ga2);
		}

		synchronized (this) {
			if (supernodeIds != null) {
				// If the address has a port that is not among the known ports, only the address
				// itself is returned. With known ports {80, 443}: port 443 gives [443, 80]; port
				// 5000 gives [5000]; no valid port gives [80, 443].
				if (usedPort != 0) {
					int ix = -1;
					for (int i = 0; i < supernodeIds.length; i++) {
						if (supernodeIds[i] == usedPort) {
							ix = i;
							break;
						}
					}
					if (ix <= -1) {
						return g;
					}
				}

				for (int i = 0; i < supernodeIds.length; i++) {
					if (supernodeIds[i] != usedPort) {
						// ga is reused as a template, so each alternate is a separate copy.
						ga.setPort(supernodeIds[i]);
						g.add(new ServerAddress(ga));
					}
				}
			}
		}
		
		return g;
	}
}
