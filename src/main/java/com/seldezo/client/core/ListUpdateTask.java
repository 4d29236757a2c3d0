/*
 * Applies one batch of added, changed and removed history messages, but only while the session it
 * was created for is still active. The batch goes to processUpdates and a HistoryUpdateEvent
 * first. Notifications are then raised for added messages, and each affected contact's history or
 * pending messages is updated. Every contact that reports a change is gathered into one id-sorted
 * list without duplicates, which is posted once as a StatusFilter event.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import app.roster.ContactList;
import app.history.HistoryManager;
import app.history.MessageItem;
import contact.ContactItem;
import com.seldezo.client.core.packet.HistoryUpdateEvent;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.notifications.NotificationItem;

import java.util.ArrayList;

public final class ListUpdateTask implements Runnable
{
	public final ClientCore.ClientListener outer;
	public final HistoryManager expectedSession;
	public final Object [] addedItems;
	public final Object [] changedItems;
	public final Object [] removedItems;
	
	public ListUpdateTask(ClientCore.ClientListener outer, HistoryManager expectedSession, Object [] addedItems, Object [] changedItems, Object [] removedItems)
	{
		this.outer = outer;
		this.expectedSession = expectedSession;
		this.addedItems = addedItems;
		this.changedItems = changedItems;
		this.removedItems = removedItems;
	}
	
	@Override
	public final void run()
	{
		ClientCore.ClientListener outer = this.outer;
		HistoryManager expectedSession = this.expectedSession;
		Object [] addedItems = this.addedItems;
		Object [] changedItems = this.changedItems;
		Object [] removedItems = this.removedItems;
		
		ClientCore client = outer.client;
		// This is a reference comparison: a batch queued before the session changed is dropped
		// entirely.
		if (expectedSession == client.activeSession)
		{
			if ((addedItems != null) || (changedItems != null))
				ClientCore.processUpdates(client, addedItems, changedItems);
			
			client.postEvent(new HistoryUpdateEvent(removedItems, addedItems, changedItems));
			
			// Contacts whose state was changed by the messages
			ArrayList statusFilter = null;
			
			// Process added messages
			if (addedItems != null)
			{
				NotificationHandler notifier = AppGlobals.getNotifier();
				String account = client.getAccount().getHost();
				
				for (Object o : addedItems)
				{
					MessageItem mi = (MessageItem)o;
					
					Contact c = (Contact)mi.getContact(client.contacts);
					if (c == null)
						continue;
					
					// Display notification when needed
					if ((notifier != null) && (account != null))
					{
						// This runs before the history check, so each added message with a known
						// contact is announced whenever a notifier and account host exist.
						// Notification mode 0 gets only a channel alert; any other mode gets a
						// full notification.
						String displayName = mi.getDisplayName();
						if (c.getNotificationMode() == 0)
							notifier.showChannelAlert(displayName, c.isChannel(), account);
						else
							notifier.showNotification(new NotificationItem(mi.getType(), mi.getFile(), mi.getTimestamp(), mi.getNotificationInfo(), AppGlobals.getNetworkFactory(), mi.getId()), displayName, account);
					}
					
					if (mi.isInHistory())
					{
						c.onMessageAdded(mi);
						// A contact is collected only when addPendingMessage returns true.
						// addSortedUnique keeps the list ordered by id, so a contact touched by
						// several messages appears once.
						if (c.addPendingMessage(mi))
						{
							if (statusFilter == null)
								statusFilter = new ArrayList<ContactItem>();
							
							AudioUtils.addSortedUnique(ContactList.getIdComparator(), statusFilter, c);
						}	
					}
				}
			}
			
			// Process deleted messages
			if (removedItems != null)
			{
				for (Object o : removedItems)
				{
					MessageItem mi = (MessageItem)o;
					
					if (mi.isInHistory())
					{
						Contact c = (Contact)mi.getContact(client.contacts);
						if ((c != null) && c.removeHistoryItem(mi))
						{
							if (statusFilter == null)
								statusFilter = new ArrayList<ContactItem>();
							
							AudioUtils.addSortedUnique(ContactList.getIdComparator(), statusFilter, c);
						}
					}
				}
			}
			
			// Process changed messages
			if (changedItems != null)
			{
				for (Object o : changedItems)
				{
					MessageItem mi = (MessageItem)o;
					
					if (mi.isAck())
						continue;
					
					Contact c = (Contact)mi.getContact(client.contacts);
					if (c == null)
						continue;
					
					boolean inHistory = mi.isInHistory();
					// Short-circuiting means a message outside history is only offered to
					// addPendingMessage, and one inside history only to removeHistoryItem.
					if ((!inHistory && c.addPendingMessage(mi)) || (inHistory && c.removeHistoryItem(mi)))
					{
						if (statusFilter == null)
							statusFilter = new ArrayList<ContactItem>();
						
						AudioUtils.addSortedUnique(ContactList.getIdComparator(), statusFilter, c);
					}
				}
			}
			
			// This stays null when no contact reported a change, and then no StatusFilter event is
			// posted.
			if (statusFilter != null)
				client.postEvent(new StatusFilter(true, statusFilter, false, client.connectionState.getValue()));
		}
	}
}
