/*
 * Shares a set of message ids to a contact resolved from intent extras, under a title and
 * description that the user enters. onCreate resolves the contact by type, closes on invalid data,
 * fills the labels through onStartupComplete and focuses the title field after a delay. The share
 * menu item either opens the system chooser with shareText, or starts a ShareMessagesTask behind a
 * progress dialog. The chooser's result under request code 44 closes the activity. The running
 * task is kept in pendingShare, and onDestroy or the dialog's cancel stops it.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.MessageSharer;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.User;
import app.text.TextBuilders;

@SuppressLint("Registered")
public class ShareActivity extends SeldezoActivity {
    /**
     * Type 0 builds a User from the name. Types 1 and 4 look up a channel and fall back to a new
     * ChannelWithSettings. Any other type leaves contact null and closes the activity.
     */
    public static final int TYPE_DIRECT = 0;
    /**
     * Compared with the current field contents in onOptionsItemSelected to choose between the
     * system chooser and the share task.
     */
    String savedDescription;
    String savedRecipient;
    String savedTitle;
    String savedSubject;
    /**
     * Контакт, которому адресовано сообщение.
     */
    private Contact contact;
    /**
     * Идентификаторы сообщений для распространения.
     */
    private String[] messageIds;
    /**
     * Текущая задача обмена сообщениями.
     */
    private MessageSharer pendingShare;

	/**
	 * Текст для публикации через системный выбор.
	 */
    String shareText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // The default of -1 matches no case, so a missing extra leaves contact null and closes the
        // activity.
        int contactType = getIntent().getIntExtra("contactType", -1);
        String contactName = getIntent().getStringExtra("contactName");
        messageIds = getIntent().getStringArrayExtra("messageId");

        switch (contactType) {
        case TYPE_DIRECT:
        	contact = new User(contactName);
        	break;
        case 1:
        case 4:
        	// Reuses a known channel with this name; otherwise a new ChannelWithSettings wraps the
        	// name.
        	contact = SeldezoClientHelper.getClient().getContacts().findChannel(contactName);
        	if (contact == null) {
        		contact = new ChannelWithSettings(contactName);
        	}
        	break;
        }

        // Close the activity without processing if the data is not valid.
        if (contact == null || messageIds == null || messageIds.length <= 0) {
        	finish();
        	return;
        }

        onStartupComplete();

        final EditText titleEdit = (EditText)findViewById(R.id.share_messages_title_value);
        // The focus runnable is submitted with a delay of 100 instead of running during onCreate.
        SeldezoBaseApplication.getInstance().submitDelayed(new ShareFocusRunnable(this, titleEdit), 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingShare != null) {
            // Отменяет обмен.
            MessageSharer shareTask = pendingShare;
            pendingShare = null;
            shareTask.stop();
        }
        messageIds = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated prepares, triggered by supportInvalidateOptionsMenu, from
        // adding the item twice.
        menu.clear();
        MenuItem item = menu.add(0, R.id.menu_share, 0, AppGlobals.getNetworkFactory().getString("menu_share"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addActionBarItem(item, false, true, "ic_share"); //$NON-NLS-1$
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.menu_share:
            KeyboardUtils.hideKeyboard(ShareActivity.this);
            if (messageIds != null) {
                EditText titleEdit = (EditText)findViewById(R.id.share_messages_title_value);
                String title = titleEdit.getText().toString();
                EditText descriptionEdit = (EditText)findViewById(R.id.share_messages_description_value);
                String description = descriptionEdit.getText().toString();

                // A null on either side counts as "". For example, a null savedTitle with an empty
                // title field matches, but the chooser path also needs a non-empty savedRecipient.
                boolean useExternalShare =
                        !ImageUtils.isEmpty(savedRecipient)
                        && ((savedTitle == null ? "" : savedTitle).equals(title == null ? "" : title))
                        && ((savedDescription == null ? "" : savedDescription).equals(description == null ? "" : description));

                if (useExternalShare) {
                    shareViaSystemChooser();
                    return true;
                }

                // Assigned before the dialog opens, so cancelShare can reach the task if the user
                // cancels right away.
                pendingShare = new ShareMessagesTask(this, title, description);
            	showMessageWithCancel(AppGlobals.getNetworkFactory().getString("share_messages_working"),
            			this::cancelShare);
                pendingShare.shareMessages(TextBuilders.getAppCore(), messageIds, title, description);
            }
            return true;
        default:
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden only when the activity is really closing, not on every pause.
        if (isFinishing()) {
            KeyboardUtils.hideKeyboard(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contact != null) {
        	String routingId = contact.getTypeName();
            // Tracks the path "/Details/" plus the contact's type name plus "/ShareMessages". The
            // contact name is passed only when getType() is 1; otherwise null is passed.
            Analytics.getInstance().trackScreen(TextBuilders.newBuilderWith("/Details/").append(routingId).append("/ShareMessages").toString(), contact.getType() == 1 ? contact.getName() : null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isForeground()) {
            return;
        }

        // 44 is the request code used by shareViaSystemChooser, so any result from the chooser
        // closes this activity.
        if (requestCode == 44) {
        	finish();
        }
    }

    @Override
    protected void onStartupComplete() {
    	View v;
    	String title = ""; //$NON-NLS-1$

    	final app.text2.Strings s = AppGlobals.getNetworkFactory();
    	// When contact is null, the labels are left as they are and the title stays empty.
    	if (contact != null) {
    		title = s.getString("share_messages_title"); //$NON-NLS-1$
    		v = findViewById(R.id.share_messages_title_label);
    		((TextView)v).setText(s.getString("share_messages_title_label")); //$NON-NLS-1$
    		v = findViewById(R.id.share_messages_description_label);
    		((TextView)v).setText(s.getString("share_messages_description_label")); //$NON-NLS-1$
    	}

    	setTitle(title);
    	// Rebuilds the menu through onPrepareOptionsMenu.
    	supportInvalidateOptionsMenu();
    }

    /* Creates a system chooser with the message text. */
    final void shareViaSystemChooser() {
        String shareText = this.shareText;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain"); //$NON-NLS-1$
        boolean result = true;
        // Any Throwable from starting the chooser switches to the error toast and a warning log.
        // Dialogs are dismissed either way.
        try {
            this.startActivityForResult(Intent.createChooser(intent, AppGlobals.getNetworkFactory().getString("menu_share")), 44); //$NON-NLS-1$
        } catch (Throwable t) {
            result = false;
        }
        if (result) {
            dismissDialogs();
        } else {
            showToast(AppGlobals.getNetworkFactory().getString("share_messages_error")); //$NON-NLS-1$
            LogKt.logWarning("(SHARE) Failed to share using the system selector"); //$NON-NLS-1$
            dismissDialogs();
        }
    }

    /**
     * Cancels the currently pending share task when the progress dialog is cancelled.
     */
    public void cancelShare() {
		// Same clear-then-stop order as onDestroy. A second call finds null and does nothing.
		MessageSharer shareTask = pendingShare;
		pendingShare = null;
		if (shareTask != null) {
			shareTask.stop();
		}
    }
}
