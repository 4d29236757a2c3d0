/*
 * Drives the screen for finding users by name and adding them as contacts, built on
 * AddContactActivity. A non-empty query is handed to the client as a ChannelOpenTask, and the
 * answer comes back to setData as an event of type 14. That event's contact list is stored in
 * contacts and marked against the client's own contact list. clearSearch then turns the User
 * entries in contacts into list rows. The "no users found" text and the invite button both take
 * lastQuery in place of the %email% placeholder. initFromState binds every view and must run
 * before the search and event methods touch them.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.events.ErrorEvent;
import app.events.Event;
import app.roster.Contact;
import app.roster.User;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.text2.Strings;
import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ChannelOpenTask;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.packet.ValueEvent;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AddUserActivity extends AddContactActivity {

	private TextView importTitleView;
	private TextView noUsersText;
	private Button inviteEmailButton;
	private Button importContactsButton;
	private Button scanContactButton;
	private ObjectArrayList contacts;

	static void showInvitingProgress(AddUserActivity activity) {
		activity.showMessage(App.getNetworkFactory().getString("invite_friends_inviting"));
	}

	/**
	 * Chooses the page for showPage: 1 when the search box is empty, 3 when the list or its
	 * adapter is missing, 0 when the adapter has rows, and 2 when it has none. For example, the
	 * query "ann" with a zero-count adapter gives page 2.
	 */
	@Override
	void setBusy2(boolean busy) {
		int p;
		if (ImageUtils.isEmpty(ListViews.getTextOrNull(searchEditText))) {
			p = 1;
		} else {
			ListViewEx list = listView;
			if (list == null) {
				p = 3;
			} else {
				ItemListAdapter listAdapter = ListViews.getBaseAdapter(list);
				if (listAdapter == null) {
					p = 3;
				} else {
					p = listAdapter.getCount() > 0 ? 0 : 2;
				}
			}
		}
		showPage(busy, p);
	}

	@Override
	protected void onStartupComplete() {
		Strings texts = App.getNetworkFactory();
		setTitle(texts.getString("add_contact_title"));
		searchButton.setContentDescription(texts.getString("button_search"));
		searchEditText.setHint(texts.getString("add_contact_enter_name_no_email"));
		importTitleView.setText(texts.getString("add_contact_import_title"));
		importContactsButton.setText(texts.getString("add_contact_import_contacts"));
		scanContactButton.setText(texts.getString("add_contact_scan_contact"));
		// When no search has run yet, lastQuery is null and the %email% placeholder becomes an
		// empty string.
		noUsersText.setText(texts.getString("add_contact_no_users_found").replace("%email%", lastQuery != null ? lastQuery : ""));
		inviteEmailButton.setText(texts.getString("invite_email_to_install").replace("%email%", lastQuery != null ? lastQuery : ""));
	}
	
	@Override
	public void setData(Event e) {
		super.setData(e);
		if (flipper == null) {
			return;
		}
		// Type 14 carries search results as a ValueEvent, and type 4 is an ErrorEvent; other types
		// only reach the base class.
		switch (e.getType2()) {
			case 14:
				ObjectArrayList c = ((ValueEvent)e).value;
				contacts = c;
				if (c != null) {
					for (int ix = 0; ix < c.size(); ix++) {
						Contact contact = (Contact)c.get(ix);
						// Only contacts of type 0 are checked against the client's contact list;
						// other types keep their flags as received.
						if (contact.getType() != 0) {
							continue;
						}
						
						// Update the "exist" flag
						Contact exists = SeldezoClientHelper.getClient().getContacts().findContact(contact.getName());
						contact.setExists(exists != null);
						// A match found by name also copies its details onto the search result, so
						// the row shows what is already stored.
						if (exists != null) {
							contact.setDetails(exists.getDetails());
						}
					}
				}
				resetSearch();
				// contacts and c are the same list here. An empty or null result shows the
				// not-found text, and the invite button appears only when lastQuery is a valid
				// email address.
				if ((c == null) || (contacts.size() == 0)) {
					noUsersText.setVisibility(View.VISIBLE);
					inviteEmailButton.setVisibility(StringUtils.isValidEmail(lastQuery) ? View.VISIBLE : View.GONE);
				} else {
					noUsersText.setVisibility(View.GONE);
					inviteEmailButton.setVisibility(View.GONE);
				}
				break;
			case 4:
				switch (((ErrorEvent)e).getErrorCode()) {
					// Only error code 4 is handled here, with a duplicate-contact toast; other
					// error codes are ignored by this activity.
					case 4:
						showToast(App.getNetworkFactory().getString("add_contact_duplicate"));
						break;
				}
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Result codes 14 and 12 from a child activity end this screen too. Code 14 also forwards
		// the returned Intent, while code 12 forwards only the code.
		if (resultCode == 14) {
			setResult(resultCode, data);
			finish();
			return;
		}
		
		if (resultCode == 12) {
			setResult(resultCode);
			finish();
			return;
		}
			
		// QR scan results are consumed here and never reach the base class handler.
		if (handleQrResult(resultCode, data)) return;
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onResume() {
    	super.onResume();
		Analytics.getInstance().trackScreen("/AddUser", null);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog state is saved after super, into the same bundle.
        saveDialog(outState);
    }

    @Override
    protected void initFromState(Bundle savedInstanceState) {    	
    	setContentView(R.layout.activity_add_user);
    	flipper = (ViewFlipper)findViewById(R.id.add_contact_flipper);
        listView = (ListViewEx)findViewById(R.id.add_contact_search_list);
        searchEditText = (ClearButtonEditText)findViewById(R.id.add_contact_name);
        searchButton = (ImageButton)findViewById(R.id.add_contact_search);
		importTitleView = (TextView)findViewById(R.id.add_contact_import_title);
        importContactsButton = (Button)findViewById(R.id.add_contact_import_contacts);
		scanContactButton = (Button)findViewById(R.id.add_contact_scan_contact);
        noUsersText = (TextView)findViewById(R.id.add_contact_search_not_found);
        inviteEmailButton = (Button)findViewById(R.id.add_contact_search_invite);
        // Search queries are capped at 40 characters.
        searchEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
        IconHelper.setIcon(searchButton, "ic_search");
        searchButton.setEnabled(false);
        searchButton.setFocusable(false);
        inviteEmailButton.setOnClickListener(new InviteEmailClickListener(this));
		IconHelper.setTextIcon(inviteEmailButton, "ic_email");
		// The invite button and the button row at 177 are sized from the profile picture sizes,
		// keeping them in line with the contact rows.
		ListViews.setViewWidth(inviteEmailButton, SeldezoActivity.getProfilePictureInnerSize());
		listView.setOnItemClickListener(new AddUserItemClickListener(this));
		importContactsButton.setOnClickListener(new AddUserImportClickListener(this));
		IconHelper.setTextIcon(importContactsButton, "ic_address_book");
		scanContactButton.setOnClickListener(new AddUserClickListener(this));
		IconHelper.setTextIcon(scanContactButton, "ic_qrcode");
		ListViews.setViewWidth(findViewById(R.id.add_user_buttons), SeldezoActivity.getProfilePictureSize());
    }

    @Override
    public void stopSearch() {
		importTitleView = null;
    	noUsersText = null;
    	inviteEmailButton = null;
		importContactsButton = null;
		scanContactButton = null;
    }

    @Override
    protected void search(String query) {
    	// A null flipper means the views were never bound, so nothing is searched or updated.
    	if (flipper == null) {
    		return;
    	}
    	// An empty query stops searching, and setBusy2 then selects page 1. A non-empty query is
    	// posted to run once the client is ready.
    	if (ImageUtils.isEmpty(query)) {
    		setSearching(false);
    		setBusy2(true);
    	} else {
    		setSearching(true);
    		ClientCore client = SeldezoClientHelper.getClient();
    		client.runWhenReady(new ChannelOpenTask(client, query));
    	}
		// These texts use lastQuery, not the query argument, to fill the %email% placeholder.
		inviteEmailButton.setText(App.getNetworkFactory().getString("invite_email_to_install").replace("%email%", lastQuery != null ? lastQuery : ""));
		noUsersText.setText(App.getNetworkFactory().getString("add_contact_no_users_found").replace("%email%", lastQuery != null ? lastQuery : ""));
    }

    @Override
    protected void clearSearch() {
    	// Rebuilds the list from the cached contacts without starting a new query; only User
    	// instances become rows, all shown in ADD_CONTACT mode.
    	ObjectArrayList c = contacts;
		ListViewEx list = listView;
		if (list == null) {
			return;
		}
    	ItemListAdapter listAdapter = ListViews.getBaseAdapter(list);
    	if (listAdapter == null) {
    		// A list with no adapter yet gets a new one, which is attached at the end.
    		listAdapter = new ItemListAdapter();
    	}
		ArrayList<ItemListAdapter.ListItem> items = new ArrayList<ItemListAdapter.ListItem>();
		if ((c != null) && (c.size() > 0)) {
			boolean isLightTheme = isLightTheme();
			for (int ix = 0; ix < c.size(); ix++) {
				Contact contact = (Contact)c.get(ix);
				if (contact instanceof User) {
					ContactRow.ContactViewMode mode = ContactRow.ContactViewMode.ADD_CONTACT;
					ContactRow item = new ChangedTextItem();
					item.setContact(contact, mode, true, isLightTheme);
					items.add(item);
				}
			}
		}
		// The old rows are taken before the new ones are set, so ContactRow.resetAll works on the
		// rows that were replaced.
		List<ItemListAdapter.ListItem> oldItems = listAdapter.getItems();
		listAdapter.setItems(items);
		ContactRow.resetAll(oldItems);
		listView.setAdapter(listAdapter);
    }

    @Override
    public void releaseResources() {
    }

	@Override
	protected void reloadData() {
		// Reloading only redraws the last results from contacts; it sends no new request.
		clearSearch();
	}
	
}
