package com.seldezo.client.core;

import app.roster.Contact;
import app.roster.ContactList;
import app.session.KeyValueStore;
import app.session.LongValue;
import app.session.ObjectArrayList;

import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;
import com.seldezo.core.TaskTimer;
import com.seldezo.core.TimerListenerDefaults;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ObjectTable;
import com.seldezo.platform.TaskScheduler;

/**
 * Manage tunnels.
 */
public class TunnelManager implements TaskTimer.Listener {
	
	/**
	 * Initializes a new instance of the tunnel manager.
	 * @param client
	 * 		Client core.
	 */
	public TunnelManager(ClientCore client) {
		this.client = client;
	}
	
	private final ClientCore client;
	/**
	 * Both lists stay sorted by the ContactEntry id comparator, which the sorted lookups and
	 * removals rely on.
	 */
	private final ObjectArrayList tunnels = new ButtonList();
	private final ObjectArrayList pendingTunnels = new ButtonList();
	/**
	 * Maps a tunnel id to its contact for getTunnelById().
	 */
	private final KeyValueStore tunnelsByNode = new ObjectTable();
	/**
	 * Holds the scheduled timer task id. A value of 0 or below means no timer is scheduled.
	 */
	private final LongValue keepAliveTimer = new LongValue(0);
	
	/**
	 * Adds a tunnel entry.
	 * @param tunnel
	 * 		Tunnel entry.
	 * @return
	 * 		{@code true} if entry is added.
	 */
	public synchronized boolean addTunnel(TunnelPacket tunnel) {
		if (tunnel.contact == null) {
			return false;
		}
		// A duplicate contact is rejected and leaves the map and the timer untouched.
		if (AudioUtils.insertIfAbsent(ContactEntry.getIdComparator(), tunnels, tunnel)) {
			tunnelsByNode.put(tunnel.sortIndex, tunnel.contact);
			updateKeepAliveTimer();
			return true;
		}
		return false;
	}
	
	/**
	 * Adds a pending tunnel entry.
	 * @param tunnel
	 * 		Tunnel entry.
	 */
	public synchronized void addPendingTunnel(OutgoingTunnel tunnel) {
		Contact contact = tunnel.contact;
		if (contact == null) {
			return;
		}
		
		int index = pendingTunnels.binarySearch(ContactEntry.getIdComparator(), tunnel);
		// The index is used as a found or insertion position. Anything outside 0..size is silently
		// ignored.
		if ((index < 0) || (index > pendingTunnels.size())) {
			return;
		}
		
		if ((index < pendingTunnels.size()) && (contact.isSameContact(((OutgoingTunnel) pendingTunnels.get(index)).contact))) {
			// Replacing keeps the count, so the timer is unchanged.
			pendingTunnels.set(index, tunnel);
		} else {
			pendingTunnels.insertAt(tunnel, index);
			updateKeepAliveTimer();
		}
	}

	/**
	 * Cancels pending tunnels.
	 * @param c
	 * 		Contact whose pending tunnels are kept; {@code null} cancels all of them.
	 * @return
	 * 		{@code true} if connections are cancelled.
	 */
	public boolean cancelPendingTunnels(Contact c) {
		ObjectArrayList cancels = null;
		synchronized (this) {
			// Entries are removed under the lock. The network cancels below are sent outside it.
			for (int i = 0; i < pendingTunnels.size();) {
				OutgoingTunnel tunnel = (OutgoingTunnel) pendingTunnels.get(i);
				if ((c != null) && (c.isSameContact(tunnel.contact))) {
					i++;
					continue;
				}
				pendingTunnels.remove(i);
				if (cancels == null) {
					cancels = new ButtonList();
				}
				cancels.add(tunnel);
			}
		}
		
		if (cancels != null) {
			for (int i = 0; i < cancels.size(); i++) {
				OutgoingTunnel tunnel = (OutgoingTunnel)cancels.get(i);
				Contact pending = tunnel.contact;
				// A cancel is only sent for non-zero types or tunnel-capable contacts, and only if
				// the contact is still online in the current list.
				if ((pending != null) && ((pending.getType() != 0) || pending.isTunnelCapable())) {
					LogKt.logVerbose("Cancelling tunnel to " + pending);
					pending = client.getContacts().find(pending);
					if ((pending != null) && (pending.isStatusOnline())) {
						ServerAddress location = tunnel.getTunnel();
						if (location != null) {
							new TunnelCancelTask(client, pending, location, tunnel.isRemote(), tunnel.sortIndex).execute(null, null);
						}
					}
				}
			}
			
			// The timer state is only touched while holding the lock.
			synchronized (this) {
				updateKeepAliveTimer();
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Attempts to cancel a pending tunnel.
	 * @param pending
	 * 		Tunnel target.
	 * @return
	 * 		{@code true} if a pending tunnel was removed.
	 */
	public boolean cancelTunnel(Contact pending) {
		OutgoingTunnel tunnel = removePendingTunnel(pending);
		if (tunnel != null) {
			LogKt.logVerbose(new StringBuilder("Cancelling tunnel to ")
					.append(tunnel.contact)
					.toString());

			Contact contact = client.getContacts().find(pending);
			if ((contact != null) && ((contact.getType() != 0) || contact.isTunnelCapable())) {
				if (contact.isStatusOnline()) {
					ServerAddress location = tunnel.getTunnel();
					if (location != null) {
						new TunnelCancelTask(client, tunnel.contact, location, tunnel.isRemote(), tunnel.sortIndex).execute(null, null);
					}
				}
			}
			
			synchronized (this) {
				updateKeepAliveTimer();
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the tunnel entry.
	 * @param nodeId
	 * 		Tunnel ID.
	 * @return
	 * 		Tunnel entry.
	 */
	public synchronized TunnelPacket getTunnelById(int nodeId) {
		Object node = tunnelsByNode.get(nodeId);
		if (node != null) {
			// The result is resolved through the sorted tunnels list, so the map alone does not
			// guarantee a result.
			return getTunnel((Contact)node);
		}
		return null;
	}
	
	/**
	 * Returns the tunnel entry.
	 * @param contact
	 * 		Target.
	 * @return
	 * 		Tunnel entry.
	 */
	public synchronized TunnelPacket getTunnel(Contact contact) {
		return (TunnelPacket)AudioUtils.findSortedWith(ContactEntry.getIdComparator(), tunnels, contact);
	}
	
	/**
	 * Returns the pending tunnel entry.
	 * @param contact
	 * 		Target.
	 * @return
	 * 		Pending tunnel entry.
	 */
	public synchronized OutgoingTunnel getPendingTunnel(Contact contact) {
		return (OutgoingTunnel)AudioUtils.findSortedWith(ContactEntry.getIdComparator(), pendingTunnels, contact);
	}
	
	/**
	 * Removes the tunnel entry.
	 * @param contact
	 * 		Target.
	 * @return
	 * 		Tunnel entry.
	 */
	public synchronized TunnelPacket removeTunnel(Contact contact) {
		TunnelPacket tunnel = (TunnelPacket)AudioUtils.removeSortedMatch(ContactEntry.getIdComparator(), tunnels, contact);
		if (tunnel != null) {
			tunnelsByNode.remove(tunnel.sortIndex);
			updateKeepAliveTimer();
			return tunnel;
		}
		return null;
	}

	/**
	 * Removes a pending tunnel entry.
	 * @param p
	 * 		Target.
	 * @return
	 * 		Pending tunnel entry.
	 */
	public synchronized OutgoingTunnel removePendingTunnel(Contact p) {
		if (p == null) {
			return null;
		}
		OutgoingTunnel tunnel = (OutgoingTunnel)AudioUtils.removeSortedMatch(ContactEntry.getIdComparator(), pendingTunnels, p);
		if (tunnel != null) {
			updateKeepAliveTimer();
			return tunnel;
		}
		return null;
	}

	/**
	 * Closes all tunnels.
	 */
	public synchronized void clear() {
		tunnels.reset();
		pendingTunnels.reset();
		tunnelsByNode.clear();
		updateKeepAliveTimer();
	}

	/**
	 * Updates contact references on contact list change.
	 */
	public synchronized void updateContactRefs() {
		ContactList list = client.getContacts();
		
		for (int i = 0; i < tunnels.size(); i++) {
			ContactEntry tunnel = (ContactEntry)tunnels.get(i);
			// Entries whose contact is no longer listed keep their old reference.
			Contact active = list.find(tunnel.getContact3());
			if (active != null) {
				tunnel.setContact(active);
			}
		}
		
		for (int i = 0; i < pendingTunnels.size(); i++) {
			ContactEntry tunnel = (ContactEntry)pendingTunnels.get(i);
			Contact pending = list.find(tunnel.getContact3());
			if (pending != null) {
				tunnel.setContact(pending);
			}
		}
	}

	@Override
	public void onTimerStop(long id) {
		TimerListenerDefaults.onTimerStop(this, id);
	}
	
	// Keep-alive timer handler
	@Override
	public synchronized void onTimerTick(long id) {
		// Broken tunnels are removed before pending ones are processed, so the timer update sees
		// the final counts.
		removeBrokenTunnels();
		processPendingTunnels();
		// The fired task's id is cleared so updateKeepAliveTimer() schedules the next tick instead
		// of treating the old one as pending.
		keepAliveTimer.setValue(0);
		updateKeepAliveTimer();
	}

	private void removeBrokenTunnels() {
		// drops incoming tunnels that are no longer fresh
		for (int i = 0; i < tunnels.size();) {
			TunnelPacket tunnel = (TunnelPacket)tunnels.get(i);
			if (!tunnel.isFresh()) {
				LogKt.logWarning(new StringBuilder("Closing broken tunnel [")
						.append(tunnel.sortIndex)
						.append("] from ")
						.append(tunnel.contact)
						.toString());

				tunnels.remove(i);
				continue;
			}
			i++;
		}
	}

	private void processPendingTunnels() {
		for (int i = 0; i < pendingTunnels.size();) {
			OutgoingTunnel tunnel = (OutgoingTunnel)pendingTunnels.get(i);
			// An inactive tunnel is dropped without notice. A stale one gets a cancel and is
			// dropped. The rest get a keep-alive.
			if (!tunnel.isRecentlyActive()) {
				LogKt.logWarning(new StringBuilder("Closing broken tunnel [")
						.append(tunnel.sortIndex)
						.append("] to ")
						.append(tunnel.contact)
						.toString());
				
				pendingTunnels.remove(i);
				continue;
			}
			
			if (tunnel.isStale()) {
				LogKt.logVerbose(new StringBuilder("Cancelling tunnel [")
						.append(tunnel.sortIndex)
						.append("] to ")
						.append(tunnel.contact)
						.toString());
				
				ServerAddress location = tunnel.getTunnel();
				if (location != null) {
					TunnelCancelTask cancel = new TunnelCancelTask(client, tunnel.contact, location, tunnel.isRemote(), tunnel.sortIndex);
					cancel.execute(null, null);
				}
				pendingTunnels.remove(i);
				continue;
			}
			
			// The index is advanced before the async request, since this entry stays in the list.
			++i;
			ServerAddress location = tunnel.getTunnel();
			if (location != null) {
				TunnelKeepAliveRequest request = new TunnelKeepAliveRequest(client, tunnel.contact, location, tunnel.isRemote(), tunnel.sortIndex);
				request.execute(null, new KeepAliveTask(request, tunnel));
			}
		}
	}

	// Schedules the keep-alive timer while there are tunnels and cancels it otherwise
	private void updateKeepAliveTimer() {
		if ((tunnels.size() > 0) || (pendingTunnels.size() > 0)) {
			if (keepAliveTimer.getValue() <= 0) {
			    // The next tick runs 5000 ms later. onTimerTick reschedules while tunnels remain.
			    keepAliveTimer.setValue(TaskScheduler.getInstance().scheduleTask(5000, 0, this, "tunnel keep-alive"));
			}
		} else {
			if (keepAliveTimer.getValue() > 0) {
				TaskScheduler.getInstance().cancelTask(keepAliveTimer.getValue());
				keepAliveTimer.setValue(0);
			}
		}
	}
}
