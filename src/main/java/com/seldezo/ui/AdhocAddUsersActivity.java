/*
 * Lets the user pick contacts to add to an existing adhoc conversation, found by the "id" intent
 * extra. Users already tied to the conversation are hidden through isExcluded, which looks names
 * up in two lists sorted with the ChannelUser comparator. Those lists come from complete snapshots
 * of the conversation or, failing that, from a ChannelUsersFetch whose callback fills them and
 * calls markContactsPending. The create, send and skip actions all submit the same add request.
 * The controller then calls onReady to close the screen or onReset to show an error.
 */
package com.seldezo.ui;

import android.os.Bundle;

import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.User;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import com.seldezo.client.core.AdhocController;
import com.seldezo.client.core.ChannelUsersFetch;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.App;
import com.seldezo.platform.ButtonList;

/**
 * Activity for adding users to an adhoc conversation.
 */
public class AdhocAddUsersActivity extends AdhocUsersActivity 
		implements AdhocController.AdhocEvents {

	private AdhocConversation group;
	private ObjectArrayList memberContacts;
	private ObjectArrayList candidateContacts2;
	private ChannelUsersFetch lookupTask;
	
	/**
	 * Set on each submit and cleared after 500 ms, or earlier when onReady or onReset runs, so a
	 * double tap sends one request.
	 */
	private boolean addInProgress;
		
	/**
	 * Submits 'add users' request to the server.
	 */
	private void addSelectedUsers() {
		if (addInProgress) {
			return;
		}
		// Ignore repeated presses for a short time.
		addInProgress = true;
		// The timer clears the flag after 500 ms whatever the request's outcome.
		SeldezoBaseApplication.getInstance().submitDelayed(new Runnable() {
			@Override
			public void run() {
				addInProgress = false;
			}
		}, 500);
		String[] names = getSelectedContactNames();
		// With no selected names, no request is sent, but the flag still stays set until the timer
		// clears it.
		if (names != null) {
			showMessage(App.getNetworkFactory().getString("adhoc_add_users_progress"));
			SeldezoClientHelper.getClient().getAdhocOperations().addUsers(this, group, names);
		}
	}
	
	@Override
	protected void onCreateAction() {
		addSelectedUsers();
	}
	
	@Override
	protected void onSendAction() {
		sendNoSupportAlerts();
		addSelectedUsers();
	}
	
	@Override
	protected void onSkipAction() {
		addSelectedUsers();
	}

	/**
	 * Returns true while the conversation members are still being loaded.
	 */
	@Override
	protected boolean isLoadPending() {
		ChannelWithSettings m = group;
		// No conversation, or lists already loaded, means nothing is pending.
		if (m == null || (memberContacts != null)) {
			return false;
		}
		// A fetch already in flight keeps the load pending without starting another one.
		if (lookupTask != null) {
			return true;
		}
		BooleanHolder usersComplete = new BooleanHolder();
		BooleanHolder membersComplete = new BooleanHolder();
		// Each snapshot reports through its BooleanHolder whether it is complete. Only when both
		// are complete are the lists used directly and no fetch is started.
		ObjectArrayList users = m.getUserList().snapshot(usersComplete, null);
		ObjectArrayList members = group.getMemberSet().snapshot(membersComplete, null);
		if (usersComplete.isEnabled() && membersComplete.isEnabled()) {
			memberContacts = users;
			candidateContacts2 = members;
			return false;
		}
		else {
			lookupTask = new ChannelUsersFetch(SeldezoClientHelper.getClient(), group);
			lookupTask.execute(SeldezoBaseApplication.getInstance(), new Runnable() {
				
				@Override
				public void run() {
					// The callback does nothing once the dialog is gone or lookupTask was cleared,
					// for example by onDestroy.
					if (hasDialog() && (lookupTask != null)) {
						memberContacts = new ButtonList();
						candidateContacts2 = new ButtonList();
						// On failure both lists stay empty, so no user is excluded, but loading
						// still ends.
						if (lookupTask.isSuccess()) {
							memberContacts.appendAll(lookupTask.getOnlineUsers());
							// Sorted with the same comparator that isExcluded passes to
							// AudioUtils.findSortedWith.
							memberContacts.sort(ChannelUser.Companion.obtainComparator());
							candidateContacts2.appendAll(lookupTask.getOfflineUsers());
							candidateContacts2.sort(ChannelUser.Companion.obtainComparator());
						}
						// lookupTask is cleared before markContactsPending, so a later
						// isLoadPending sees loaded lists and no task.
						lookupTask = null;
						markContactsPending();
					}
				}
			});
			return true;
		}
	}
	
	@Override
	public void onReady() {
		if (!hasDialog()) {
			return;
		}
		// A delay of 0 runs the close later through submitDelayed rather than inside this
		// callback.
		SeldezoBaseApplication.getInstance().submitDelayed(new Runnable() {
			@Override
			public void run() {
				addInProgress = false;
				onDialogDismissed();
				finish();
			}
		}, 0);
	}

	@Override
	public void onReset() {
		if (!hasDialog()) {
			return;
		}
		SeldezoBaseApplication.getInstance().submitDelayed(new Runnable() {
			@Override
			public void run() {
				addInProgress = false;
				// Checked again because the dialog may have closed between posting and running.
				if (!hasDialog()) {
					return;
				}
				onDialogDismissed();
				showToast(App.getNetworkFactory().getString("adhoc_add_users_error"));
			}
		}, 0);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        String conversationId = getIntent().getStringExtra("id");
        // The conversation is looked up before super.onCreate runs. If it is not found, the
        // activity finishes after the base setup.
        group = SeldezoClientHelper.getClient().getContacts().findConversation(conversationId);
        super.onCreate(savedInstanceState);
        if (group == null) {   
            finish();
            return;
        }
    }
		
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing lookupTask makes a fetch callback that arrives later skip its work.
		if (lookupTask != null) {
			lookupTask = null;
		}
	}

	@Override
	protected boolean isExcluded(User contact) {
		// A contact is excluded when its name is found in either list; a list that is still null
		// excludes no one.
		if ((memberContacts != null) && (AudioUtils.findSortedWith(ChannelUser.Companion.obtainComparator(), memberContacts, contact.getName()) != null)) {
			return true;
		}
		if ((candidateContacts2 != null) && (AudioUtils.findSortedWith(ChannelUser.Companion.obtainComparator(), candidateContacts2, contact.getName()) != null)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected String getCreateTitle() {
		return App.getNetworkFactory().getString("button_add");
	}
	
	@Override
	protected String getDefaultTitle() {
		return App.getNetworkFactory().getString("adhoc_add_users_title");
	}
	
	@Override
	protected String getActivityName() {
		return "add adhoc users";
	}
	
	@Override
	protected String getEventKey() {
		return "/AddAdhocParticipants";
	}
	
}
