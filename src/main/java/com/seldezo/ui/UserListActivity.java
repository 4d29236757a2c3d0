/*
 * Base screen for contact lists whose rows are loaded by a background task. onCreate takes the
 * shared client, attaches the long-press listener, sets title and style, and then calls
 * reloadItems. reloadItems runs the subclass's loadItems in a UserListTask and posts the result
 * back through UserListUpdateRunnable. Theme and orientation changes re-style the list and
 * re-attach the adapter rather than reloading data. A tap reaches the subclass only for a
 * ContactRow with a named contact.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.accessibility.AccessibilityState;

import app.device.BackgroundTask;
import app.events.Event;
import app.roster.Contact;
import app.text2.Strings;

import java.util.List;

public abstract class UserListActivity extends ActionBarListActivity {
	// Client
	ClientCore client;

	// Data
	int refreshCount;
	
	/**
	 * Restyles dividers and overscroll for the current orientation; the first visible position is
	 * read before the divider changes and restored with setSelection, so the list keeps its scroll
	 * place.
	 */
	private void applyListStyle() {
		ListViewEx list = getListView();
		if (list == null) {
			return;
		}
		Drawable divider = SeldezoBaseApplication.getInstance().createDividerDrawable(true, true, false);
		int dividerHeight = SeldezoBaseApplication.getDividerHeight();
		int offset = list.getFirstVisiblePosition();
		list.setDivider(divider);
		list.setDividerHeight(dividerHeight);
		list.setSelection(offset);
		// The overscroll insets take a landscape flag, passed here as the negation of isPortrait.
		list.setBaseTopOverscroll(SeldezoBaseApplication.getOverscrollTop(!isPortrait()));
		list.setBaseBottomOverscroll(SeldezoBaseApplication.getOverscrollBottom(!isPortrait()));
	}

	@Override
	protected void onNightModeChanged(boolean nightMode) {
		reloadAdapter();
	}

	@Override
	protected void onPortraitChanged() {
		applyListStyle();
		reloadAdapter();
	}
	
	/**
	 * Nothing is loaded while hasDialog returns false.
	 */
	void reloadItems() {
		if (!hasDialog()) {
			return;
		}
		// refreshCount only grows in this class, so once a load has started it is above 0 and
		// setToolbarCancel gets true whenever no adapter exists yet.
		refreshCount++;
		if (adapter == null) {
			setToolbarCancel(refreshCount > 0);
		}
		// Accessibility, orientation and theme are read here and captured as finals for use inside
		// the task's doWork.
		final boolean accessibilityMode = AccessibilityState.getInstance().isTouchExplorationActive();
		final boolean landscape = SeldezoBaseApplication.isLandscape();
		final boolean darkTheme = !isLightTheme();

		new UserListTask(this, "refresh") {
			@Override
			protected void doWork() {
				// getFilter and loadItems are called from doWork, not from the code that started
				// the task.
				List<? extends ItemListAdapter.ListItem> items = loadItems(getFilter(), accessibilityMode, landscape, darkTheme);
				Runnable update = new UserListUpdateRunnable(this, items);
				// The loaded items are not applied here; UserListUpdateRunnable is posted through
				// the application with zero delay to apply them.
				SeldezoBaseApplication.getInstance().postDelayedRunnable(update, 0);
			}
		}.start();
	}

	/**
	 * When no adapter exists yet, the list is simply left without one.
	 */
	void reloadAdapter() {
		ItemListAdapter a = this.adapter;
		// Reset the adapter to force the list to redraw.
		setListAdapter(null);
		if (a != null) {
			setListAdapter(a);
		}
	}
	
	@Override
	protected void onStartupComplete() {
		// The title and empty text both come from the string table returned by the network
		// factory.
		Strings t = AppGlobals.getNetworkFactory();
		setTitle(getTitleText(t));
		emptyTextView.setText(getEmptyText(t));
		reloadAdapter();
	}

	@Override
	public void setData(Event e) {
		super.setData(e);
		// Event 69 only re-attaches the adapter; every other event, after the base handling, goes
		// to the subclass's onSpecialEvent.
		if (e.getType2() != 69) {
			onSpecialEvent(e);
			return;
		}
		reloadAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// client must be set before readIntent and reloadItems, because loadItems reads it.
		client = SeldezoClientHelper.getClient();
		// The list gets no empty view, and the empty text starts hidden.
		getListView().setEmptyView(null);
		getListView().setOnItemLongClickListener(new UserListLongClickListener(this));
		emptyTextView.setVisibility(View.GONE);
		readIntent(getIntent(), savedInstanceState);
		onStartupComplete();
		// Styling follows the title and adapter setup, and the first load starts last.
		applyListStyle();
		reloadItems();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Row views are recycled after the base teardown.
		ContactRow.recycleList(getListView());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button closes the screen; every other menu item is reported as
		// unhandled.
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Screen tracking is skipped when a subclass returns no screen path; the event passed
		// along may be null.
		if (getScreenPath() != null)
			Analytics.getInstance().trackScreen(getScreenPath(), getAnalyticsEvent());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, final long id) {
		// The item is looked up by id rather than position, so the adapter field must already be
		// set before the first click.
		Object item = adapter.getItem((int)id);
		if (!(item instanceof ContactRow)) {
			return;
		}
		final ContactRow contactListItem = (ContactRow)item;
		Contact contact = contactListItem.contact;
		if (contact == null) {
			return;
		}
		String name = contact.getName();
		if (name == null) {
			return;
		}
		onItemClicked(v, contactListItem, contact, name);
	}

	protected abstract String getTitleText(Strings strings);
	protected abstract String getEmptyText(Strings strings);
	protected abstract String getFilter();
	protected abstract void readIntent(Intent intent, Bundle savedInstanceState);
	protected abstract void showItemMenu(int position);
	protected abstract String getScreenPath();
	protected abstract String getAnalyticsEvent();
	protected abstract void onSpecialEvent(Event e);
	protected abstract List<? extends ItemListAdapter.ListItem> loadItems(String filter, boolean accessibilityMode, boolean landscape, boolean darkTheme);
	protected abstract void onItemClicked(View view, ContactRow item, Contact contact, String name);

	/**
	 * Background load of the list that reports back to this activity.
	 */
	abstract static class UserListTask extends BackgroundTask {
		/**
		 * The activity this load belongs to, passed to UserListUpdateRunnable when the result is
		 * posted.
		 */
		final UserListActivity activity;

		UserListTask(UserListActivity activity, String name) {
			super(name);
			this.activity = activity;
		}
	}
}
