package com.seldezo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.DeclineContactTask;
import com.seldezo.client.core.PendingItemQueue;
import com.seldezo.client.core.packet.ContactRequest;
import com.seldezo.client.core.packet.QueuedPacket;
import com.seldezo.platform.AppGlobals;

import java.util.ArrayList;
import java.util.List;

import app.roster.ChannelInvite;
import app.session.ObjectArrayList;
import app.text2.Strings;

/**
 * Lists the pending invitations: contact requests for "type" 1, channel invites for 4. A tap opens
 * the invitation's profile to accept or decline it; a long tap offers to decline it here.
 */
public class NotificationsActivity extends SeldezoActivity {
	private int type;
	private final List<QueuedPacket> items = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", 1);
		ListView list = new ListView(this);
		emptyView = new TextView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			if (position >= 0 && position < items.size()) {
				MainActivity.openInviteProfile(this, items.get(position));
			}
		});
		list.setOnItemLongClickListener(new NotificationsLongClickListener(this));
		android.widget.FrameLayout root = new android.widget.FrameLayout(this);
		root.addView(list);
		root.addView(emptyView);
		list.setEmptyView(emptyView);
		setContentView(root);
		Strings strings = AppGlobals.getNetworkFactory();
		setTitle(strings.getString(type == 4 ? "channel_invites_title" : "contacts_users"));
		emptyView.setText(strings.getString("contacts_empty_simple"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		reload();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A channel accepted in its profile comes back as 14 and is passed on to the main screen,
		// which connects it.
		if (requestCode == 31 && resultCode == 14) {
			setResult(14, data);
			finish();
			return;
		}
		reload();
	}

	/**
	 * Reads the invitations of this screen's type from the client.
	 */
	private void reload() {
		items.clear();
		adapter.clear();
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		ObjectArrayList source = type == 4 ? client.getContacts().getChannelInvites() : client.getPendingItems().getItems();
		synchronized (source) {
			for (Object item : source) {
				if (type == 4 ? item instanceof ChannelInvite : item instanceof ContactRequest) {
					items.add((QueuedPacket) item);
				}
			}
		}
		for (QueuedPacket item : items) {
			adapter.add(item instanceof ChannelInvite ? ((ChannelInvite) item).getChannelName() : ((ContactRequest) item).getContact());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Asks whether to decline the invitation and removes it when confirmed.
	 */
	void onListItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0 || position >= items.size()) {
			return;
		}
		QueuedPacket item = items.get(position);
		Strings strings = AppGlobals.getNetworkFactory();
		BaseDialog dialog = new BaseDialog(true, true, true);
		dialog.createDialog(this, adapter.getItem(position), null);
		dialog.setPositiveButton(strings.getString("decline"), (d, which) -> {
			dialog.dismissAndClear();
			decline(item);
		});
		dialog.setNegativeButton(strings.getString("button_cancel"), (d, which) -> dialog.dismissAndClear());
		dialog.showDialog();
	}

	private void decline(QueuedPacket item) {
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		if (item instanceof ChannelInvite) {
			client.getContacts().removeChannelInvite((ChannelInvite) item);
		} else {
			PendingItemQueue queue = client.getPendingItems();
			queue.removeItem(item);
			new DeclineContactTask(client, ((ContactRequest) item).getContact()).execute(null, null);
		}
		reload();
	}
}
