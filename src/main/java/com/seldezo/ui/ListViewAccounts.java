/*
 * Shows the client's accounts as a selectable list and starts an account switch when a row is
 * tapped. reloadItems builds AccountListItem rows from the client's account list. While the app is
 * not ready, accounts with a server name are grouped under one section header and the rest are
 * kept on top. The row that was selected before a reload stays selected at its new position.
 * selectAccount begins the sign-in workflow, resets the scope (which reloads the rows) and then
 * notifies the AccountSwitchListener. Rows can show floating hint popups: hintWindows holds them
 * by account id, and each row view's tag names its popup so hideHint can dismiss it.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.Account;
import com.seldezo.client.core.AccountStore;
import com.seldezo.client.core.ClientCore;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.core.signin.SignInMethod;
import com.seldezo.core.signin.SignInSource;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import com.seldezo.client.accounts.BaseAccount;
import app.cache.RefCountedHandle;
import signin.SignInPlan;
import signin.SignInState;
import signin.SignInStep.SwitchStep;
import signin.WorkflowType.SwitchFromType;
import app.text2.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ListViewAccounts extends ListViewEx {

	/**
	 * Every constructor calls initListeners, so click and long-click handling is installed
	 * whichever constructor inflation uses.
	 */
	public ListViewAccounts(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListeners();
	}

	public ListViewAccounts(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}

	public ListViewAccounts(Context context) {
		super(context, null);
		initListeners();
	}

	/**
	 * Passed as the second argument to ProfileImageLoader.loadImageByName when a row has no loaded
	 * thumbnail and falls back to a name-based image.
	 */
	public final static int DEFAULT_VALUE = 0;

	/**
	 * One list row, which is either a section header carrying only a title or an account row
	 * filled from a BaseAccount through copyFrom.
	 */
	private static class AccountListItem implements ItemListAdapter.ListItem {

		public AccountListItem(BaseAccount account, AccountStore accountStore, Strings strings) {
			this.account.copyFrom(account);
			this.accountStore = accountStore;
			this.strings = strings;
		}

		public AccountListItem(String header, AccountStore accountStore, Strings strings) {
			title = header;
			this.accountStore = accountStore;
			this.strings = strings;
			this.header = true;
		}

		private String title = null;
		private final BaseAccount account = new BaseAccount();
		private final AccountStore accountStore;
		private final Strings strings;
		private boolean header = false;
		@SuppressLint("InflateParams")
		@Override
		public View createView(View view, ViewGroup parent) {
			View res = view;
			Context context0 = parent == null ? null : parent.getContext();
			if (header) {
				if (context0 != null)
					res = LayoutInflater.from(context0).inflate(R.layout.section, null);
				if (res != null) {
					TextView t = (TextView)res;
					t.setIncludeFontPadding(false);
					t.setLineSpacing(0f, 1f);
					t.setText(ImageUtils.toUpperChars((title == null) ? "" : title));
				}
			}
			else {
				if ((view == null) && (context0 != null)) {
					int id = SeldezoBaseApplication.isLandscape() ? R.layout.account_landscape : R.layout.account_portrait;
					res = LayoutInflater.from(context0).inflate(id, null);
				}
				if (res != null) {
					ProfileImageView thumbnail = (ProfileImageView)res.findViewById(R.id.thumbnail);
					TextView name = (TextView)res.findViewById(R.id.name);
					TextView info = (TextView)res.findViewById(R.id.info);
					ImageView lock = (ImageView)res.findViewById(R.id.lock);
					View radioParent = res.findViewById(R.id.radio_parent);
					String hint = accountStore == null ? null : accountStore.getHint(account);
					// A hint from the store opens a popup anchored on this row. Otherwise hideHint
					// closes any popup a recycled row was still tagged with. Both happen only when
					// the parent is this list type.
					if ((hint != null) && (parent instanceof ListViewAccounts)) {
						((ListViewAccounts)parent).showHint(res, strings.getString(hint), account);
					}
					else if (parent instanceof ListViewAccounts) {
						((ListViewAccounts)parent).hideHint(res);
					}
					RadioButton radio = (RadioButton)res.findViewById(R.id.radio);
					// The text views are configured only on a freshly inflated row, not on each
					// rebind.
					if (view == null) {
						ContactNames.configureTextView(name, true);
						ContactNames.configureTextView(info, true);
					}
					ClientCore c = AppGlobals.getClient();
					RefCountedHandle image = (c == null) ? null : c.getAccounts().getHandle(account);
					// A cached handle is used only once its image has loaded; an unloaded one is
					// released at once and replaced by the name-based fallback image.
					if ((image != null) && (!image.isLoaded())) {
						image.release();
						image = null;
					}
					if (image == null) {
						Boolean lightTheme = AppGlobals.config.getLightTheme().getValue();
						image = ProfileImageLoader.loadImageByName(account.getUsername(), DEFAULT_VALUE, lightTheme);
					}
					thumbnail.setOnlyTileIcon(image, null);
					// Whichever handle was chosen, this method's own reference is released once it
					// has been handed to the thumbnail.
					image.release();
					name.setText(account.getUsername());
					String server;
					// When the app is ready and a client exists, every row shows the country of
					// the client's default send target. Otherwise each row shows its own server
					// name, and an empty result hides the info line.
					if ((AppInfo.isAppReady()) && (c != null))
						server = c.getDefaultSendTarget().getCountry();
					else
						server = account.getServerName();
					if (server == null)
						server = "";
					info.setText(server);
					info.setVisibility(server.length() > 0 ? View.VISIBLE : View.GONE);
					lock.setImageDrawable(LockedTextFormatter.getLockIcon(name));
					lock.setVisibility(account.isMuted() ? View.VISIBLE : View.GONE);
					// The radio area is visible only on the row matching the client's current
					// account; the radio itself is always checked, so visibility alone marks that
					// row.
					radioParent.setVisibility(((c != null) && (c.getAccount().isSameAccount(account))) ? View.VISIBLE : View.GONE);
					radio.setChecked(true);
				}
			}
			return res;
		}

		public BaseAccount getAccount() {
			return account;
		}

		public boolean isHeader() {
			return header;
		}
		@Override
		public int getViewType() {
			// Headers report type 0 and account rows type 1, and headers report themselves as not
			// enabled.
			return header ? 0 : 1;
		}
		@Override
		public boolean isEnabled() {
			return !header;
		}
	};

	public void setAccountsEvents(AccountSwitchListener value) {
		accountsEvents = value;
	}

	private AccountSwitchListener accountsEvents;

	/**
	 * Open hint popups keyed by account id; an entry is removed by the popup's dismiss listener.
	 */
	private final Map<String, PopupWindow> hintWindows = new WeakHashMap<>();

	private com.seldezo.client.core.AccountStore scope;

	/**
	 * Items capture the store when they are built, so the rows are rebuilt right away to pick up
	 * the new scope.
	 */
	public void setScope(com.seldezo.client.core.AccountStore value) {
		scope = value;
		reloadItems();
	}

	/**
	 * Nothing happens for a null account, for no client, or when the account is already current
	 * and signed in. The sign-in context comes from the scope store, or a new ACCOUNT_SWITCH
	 * context is made when there is none. The workflow is begun first, then setScope(null) reloads
	 * the rows, and only then does the listener receive the state and plan.
	 */
	final void selectAccount(BaseAccount account) {
		if (account == null)
			return;
		ClientCore c = AppGlobals.getClient();
		if (c == null)
			return;
		if ((c.getAccount().isSameAccount(account)) && (c.isSignedIn()))
			return;

		com.seldezo.client.core.AccountStore scope0 = scope;
		SignInContext ctx;
		if (scope0 == null) {
			ctx = null;
		}
		else {
			ctx = scope0.getAccountData(account);
		}
		if (ctx == null) {
			ctx = new SignInContext(SignInMethod.ACCOUNT_SWITCH, SignInSource.OTHER, null);
		}
		SignInState state = new SignInState(c, new SwitchStep(c.getAccount(), account));
		SignInPlan plan = new SignInPlan(c.getAccounts(), AppGlobals.getConfig(), new SwitchFromType(c.getAccount()));
		c.beginWorkflow(account, ctx, state);

		setScope(null);

		AccountSwitchListener listener = accountsEvents;
		if (listener != null)
			listener.onAccountSwitch(state, plan);
	}

	/**
	 * The index is looked up in the base adapter. A negative index, a missing adapter or a header
	 * item gives null, so taps on headers switch nothing.
	 */
	private BaseAccount getAccountAt(int index) {
		ItemListAdapter adapter = ListViews.getBaseAdapter(this);
		if ((adapter == null) || (index < 0))
			return null;
		Object item = adapter.getItem(index);
		return !(item instanceof AccountListItem) ? null : ((AccountListItem)item).getAccount();
	}

	private void initListeners() {
		setOnItemClickListener((parent, view, position, id) -> {
			// The row id, narrowed to int, serves as the adapter index.
			selectAccount(getAccountAt((int)id));
		});
		setOnItemLongClickListener(new AccountLongClickListener(this));
	}

	Dialog menuDialog;

	/**
	 * Any open menu dialog is dismissed first so only one exists. The method returns true even
	 * when the row holds no account, so a long click is always consumed.
	 */
	public boolean showAccountMenu(AdapterView parent, View view, int position, long id) {
		BaseAccount account = getAccountAt((int)id);
		if (account != null) {
			Dialog d = menuDialog;
			if (d != null) {
				d.dismiss();
				menuDialog = null;
			}
			ArrayList items = new ArrayList<>();
			menuDialog = new AccountsContextMenu(this, true, true, items, account).show(getContext(), account.toString(), R.layout.menu_check);
		}
		return true;
	}

	@SuppressLint("InflateParams")
	void showHint(View anchor, String text, BaseAccount account) {
		if (hintWindows.containsKey(anchor.getTag()))
			return;
		if (hintWindows.containsKey(account.getId())) {
			anchor.setTag(account.getId());
			return;
		}
		Context context = getContext();
		View hint = LayoutInflater.from(context).inflate(R.layout.account_hint_floating, null);
		TextView hintView = (TextView)hint.findViewById(R.id.hint_text);
		hintView.setText(text);
		PopupWindow h = new PopupWindow(hint, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		h.setOutsideTouchable(true);
		h.setOnDismissListener(() -> {
			hintWindows.remove(account.getId());
		});
		hintView.setOnClickListener((view) -> {
			h.dismiss();
			selectAccount(account);
		});
		int offset = ListViews.getDimensionPixelSize(R.dimen.large_padding);
		h.showAsDropDown(anchor, 0, -offset);
		anchor.setTag(account.getId());
		hintWindows.put(account.getId(), h);
	}

	/**
	 * Remembers the username at the current selection, rebuilds the rows and restores the saved
	 * view state with the selection moved to that user's new row. With no accounts the list stays
	 * null and the adapter is detached.
	 */
	public void reloadItems() {
		ItemListAdapter adapter = ListViews.getBaseAdapter(this);
		int sel = getSelectedItemPosition();
		boolean newAdapter = false;
		String defaultUsername = null;
		if (adapter != null) {
			AccountListItem i = (AccountListItem)adapter.getItem(sel);
			if (i != null) {
				BaseAccount account = i.getAccount();
				defaultUsername = account.getUsername();
			}
		}
		else {
			adapter = new ItemListAdapter();
			newAdapter = true;
		}
		ClientCore c = AppGlobals.getClient();
		BaseAccount[] accounts = c == null ? new BaseAccount[0] : (BaseAccount[])c.getAccounts().getAll();
		ArrayList<ItemListAdapter.ListItem> list = null;
		int index = -1;
		if (accounts.length > 0) {
			list = new ArrayList<>();
			// Accounts without a work server are inserted at the top, work accounts go below their section header
			int insertAt = 0;
			boolean sectionAtWork = false;
			for (BaseAccount account : accounts) {
				String name = account.getUsername();
				if (ImageUtils.isEmpty(name))
					continue;
				AccountListItem item = new AccountListItem(account, scope, AppGlobals.getNetworkFactory());
				int position;
				// The server-name section is used only while the app is not ready; afterwards
				// every account goes to the top block in order.
				if (!AppInfo.isAppReady() && !ImageUtils.isEmpty(account.getServerName())) {
					position = list.size();
					if (!sectionAtWork) {
						list.add(new AccountListItem(AppGlobals.getNetworkFactory().getString("accounts_atwork"), scope, AppGlobals.getNetworkFactory()));
						sectionAtWork = true;
						++position;
					}
					list.add(item);
				}
				else {
					position = insertAt;
					list.add(insertAt, item);
					++insertAt;
				}
				// Later top inserts shift the remembered row down. Example: A (plain), B (server,
				// remembered), C (plain). A goes to 0; B adds the header at 1 and lands at 2, so
				// index is 2. C is inserted at 1, so index becomes 3. The final order is A, C,
				// header, B.
				if ((index == -1) && (defaultUsername != null) && (defaultUsername.equals(name))) {
					index = position;
				}
				else if ((index != -1) && (position <= index))
					++index;
			}
		}
		// The previous rows are handed to ContactRow.resetAll only after the adapter holds the new
		// list.
		List<ItemListAdapter.ListItem> prev = adapter.getItems();
		adapter.setItems(list);
		ContactRow.resetAll(prev);
		boolean empty = ((list == null) || (list.size() == 0));
		// The overrides make onSaveInstanceState record the remembered row's new position and id.
		// They are cleared right after, so the getters fall back to the list's own selection.
		setCheaterSelectedItemPosition(index);
		setCheaterSelectedItemId(index);
		Parcelable state = onSaveInstanceState();
		clearCheaterSelectedPosition();
		clearCheaterSelectedId();
		// Top overscroll padding is enabled only when the first row is an account rather than a
		// section header.
		boolean overscroll = (list != null) && (!list.isEmpty()) && (!((AccountListItem)list.get(0)).isHeader());
		setEnableBaseTopOverscroll(overscroll);
		// The first reload creates and attaches the adapter, and later reloads only notify it. An
		// empty list detaches it, which also removes the overscroll header and footer.
		if (!empty) {
			if (newAdapter)
				setAdapter(adapter);
			else
				adapter.notifyDataSetChanged();
		}
		else
			setAdapter(null);
		onRestoreInstanceState(state);
		setFocusable(adapter.hasEnabledItem());
	}

	void hideHint(View anchor) {
		// The tag is the account id set by showHint. A null tag (or the context menu's null
		// anchor) finds no popup, so nothing is dismissed.
		if (anchor == null)
			return;
		String id = (String)anchor.getTag();
		PopupWindow h = hintWindows.get(id);
		if (h != null)
			h.dismiss();
		anchor.setTag(null);
	}

	/**
	 * Called by selectAccount after the workflow has begun, with the state and plan built for that
	 * switch.
	 */
	interface AccountSwitchListener {
		void onAccountSwitch(SignInState state, SignInPlan plan);
	}
}
