/*
 * Lets the user pick contacts to start a new adhoc conversation. An optional "user" intent extra
 * preselects one contact. The create, send and skip actions all call createAdhoc, which ignores
 * repeat presses for 500 ms and sends the selected names to the adhoc operations. The controller's
 * onReady callback finishes the screen, and onReset shows an error toast. Nothing has to load
 * first, and no contact is excluded.
 */
package com.seldezo.ui;

import android.os.Bundle;

import app.roster.User;
import com.seldezo.client.core.AdhocController;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;

/**
 * Activity for creating a new adhoc conversation.
 */
public class AdhocCreateNewActivity extends AdhocUsersActivity 
		implements AdhocController.AdhocEvents {
		
	/**
	 * Guards against a double submit and is cleared by the 500 ms timer or by onReady or onReset.
	 */
	private boolean submitting;
	
	/**
	 * Submits 'create adhoc' request to client.
	 */
	private void createAdhoc() {
		if (submitting) {
			return;
		}
		// Ignore repeated presses for a short time.
		submitting = true;
		SeldezoBaseApplication.getInstance().submitDelayed(new Runnable() {
			@Override
			public void run() {
				submitting = false;
			}
		}, 500);
		String[] names = getSelectedContactNames();
		// With no selected names, no request is sent; the flag is still cleared by the timer.
		if (names != null) {
			showMessage(App.getNetworkFactory().getString("adhoc_create_progress"));
			SeldezoClientHelper.getClient().getAdhocOperations().createAdhoc(this, names, null);
		}
	}
	
	@Override
	protected void onCreateAction() {
		createAdhoc();
	}
	
	@Override
	protected void onSendAction() {
		sendNoSupportAlerts();
		createAdhoc();
	}
	
	@Override
	protected void onSkipAction() {
		createAdhoc();
	}
	
	/**
	 * Nothing needs to be loaded for a new conversation.
	 */
	@Override
	protected boolean isLoadPending() {
		return false;
	}
	
	@Override
	public void onReady() {
		if (!hasDialog()) {
			return;
		}
		SeldezoBaseApplication.getInstance().submitDelayed(new Runnable() {
			@Override
			public void run() {
				submitting = false;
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
				submitting = false;
				// Checked again because the dialog may have closed before this posted task ran.
				if (!hasDialog()) {
					return;
				}
				onDialogDismissed();
				showToast(App.getNetworkFactory().getString("adhoc_create_error"));
			}
		}, 0);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        String first = getIntent().getStringExtra("user");
		if (!ImageUtils.isEmpty(first)) {
			// The preselected user is added before super.onCreate runs, so the selection is
			// already there during the base setup.
			selectedContacts.add(first);
		}
        super.onCreate(savedInstanceState);    
    }

	@Override
	protected String getCreateTitle() {
		return App.getNetworkFactory().getString("button_start");
	}
	
	@Override
	protected String getDefaultTitle() {
		return App.getNetworkFactory().getString("adhoc_create_title");
	}
	
	@Override
	protected String getActivityName() {
		return "new adhoc";
	}
	
	@Override
	protected String getEventKey() {
		return "/NewAdhoc";
	}
	
	@Override
	protected boolean isExcluded(User contact) {
		return false;
	}

}
