package com.seldezo.client.accounts;

import androidx.core.util.Pair;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.Loadable;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.App;
import com.seldezo.platform.AppStorage;
import com.seldezo.platform.StringUtils;
import com.seldezo.platform.TaskScheduler;
import com.seldezo.ui.shifts.SharedDeviceAccountSetting;

import com.seldezo.client.accounts.Account;
import app.history.HistorySettings;
import app.cache.ImageListener;
import app.cache.ImageLoader;
import app.cache.RefCountedHandle;
import app.cache.UserInfo;
import app.transport.api.Connection;
import settings.SettingEntry;
import settings.SettingObserver;
import settings.SettingsSnapshot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the stored accounts and the global account.
 *
 * Loads and saves the account list under the {@code "accounts"} storage key, applies
 * changes made to the global account to its stored counterpart, loads account pictures
 * through {@link ImageLoader} and keeps setting observers grouped by setting name.
 */
public class AccountManager implements ImageListener, AccountList, AccountSettings {
    /**
     * Kept sorted by BaseAccount.accountComparator(); findSorted, indexOfSorted and removeSorted rely
     * on that order, so every insert goes through addSortedUnique and every access holds this
     * list's lock.
     */
    private final SettingsSnapshot owner;
    private final List<ManagedAccount> accounts = new ArrayList<>();
    private final ManagedAccount globalAccount = new ManagedAccount();
    /**
     * Observers are grouped by setting name. The same observable may be registered more than once,
     * and each registration is released separately.
     */
    private final HashMap<String, List<Pair<SettingEntry<Object>, SettingObserver>>> observers = new HashMap<>();
    private JSONObject settings;
    /**
     * Held weakly, so registering a listener does not keep it alive; a collected listener simply
     * stops receiving notifications.
     */
    private WeakReference<AccountsListener> listener = null;
    private final ImageLoader store = new ImageLoader(AppStorage.getInstance());

    public AccountManager(SettingsSnapshot owner) {
        store.setListener(this, null);
        this.owner = owner;
    }

    /**
     * Notifies observers registered for the supplied {@code key} (or all observers when null).
     */
    private void notifyObservers(String key) {
        // With a null key every group is notified; a name with no registrations notifies nothing.
        synchronized (observers) {
            if (key == null) {
                for (List<Pair<SettingEntry<Object>, SettingObserver>> list : observers.values()) {
                    notifyObserverList(list);
                }
            } else {
                notifyObserverList(observers.get(key));
            }
        }
    }

    /**
     * Calls {@link SettingObserver#onChanged()} for each observer in the provided list.
     */
    private void notifyObserverList(List<Pair<SettingEntry<Object>, SettingObserver>> list) {
        if (list == null) {
            return;
        }
        for (Pair<SettingEntry<Object>, SettingObserver> pair : list) {
            pair.second.onChanged();
        }
    }

    /**
     * Notifies listeners that account data changed. Optionally persists the change.
     *
     * @param save whether to persist the change to disk
     */
    private void notifyChanged(boolean save) {
        // The listener is told first; the save is only scheduled afterwards, so storage can lag
        // behind what the listener sees.
        final AccountsListener l = listener == null ? null : listener.get();
        if (l != null) {
            l.onAccountsChanged();
        }
        if (save) {
            save();
        }
    }

    /**
     * Saves the accounts list to {@link AppStorage} on a background task.
     */
    @Override
    public void save() {
        // The list is serialized when the task runs, not when it is scheduled, so several queued
        // saves all write the latest state. Failures are logged and never reach the caller.
        TaskScheduler.getInstance().execute(() -> {
            try {
                ((AppStorage) AppStorage.getInstance()).putStringIfAbsent("accounts", serializeAccounts());
            } catch (Throwable t) {
                App.getCoreSettings().logException("Failed to save accounts", t);
            }
        }, "save accounts");
    }

    /**
     * Serializes all accounts into a JSON array string.
     */
    private String serializeAccounts() {
        JSONArray array = new JSONArray();
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                array.put(accounts.get(i).toJson());
            }
        }
        return array.toString();
    }

    /**
     * Callback invoked when an account is updated.
     */
    static void onAccountUpdated(AccountManager accountManager, ManagedAccount account) {
        // Updates from accounts no longer in the list are ignored. When the updated account is the
        // global one, the global copy is refreshed before saving.
        if (accountManager.findAccount(account) != null) {
            if (accountManager.globalAccount.isSameAccount(account)) {
                accountManager.globalAccount.copyFrom(account);
            }
            accountManager.save();
        }
    }

    /**
     * Callback invoked when an account is removed.
     */
    static void onAccountDeleted(AccountManager accountManager) {
        // Only notifies; unlike an update, a removal callback does not trigger a save.
        AccountsListener listener = accountManager.listener == null ? null : accountManager.listener.get();
        if (listener != null) {
            listener.onAccountsChanged();
        }
    }

    /**
     * Finds an internal {@link ManagedAccount} that matches the supplied external {@code account}.
     */
    @Override
    public ManagedAccount findAccount(Account account) {
        if (account == null) {
            return null;
        }
        synchronized (accounts) {
            return (ManagedAccount) AudioUtils.findSorted(com.seldezo.client.accounts.BaseAccount.accountComparator(), accounts, account);
        }
    }

    /**
     * Returns the stored counterpart of the global account; when there is none, returns the global
     * account itself if {@link #onlineSetting()} is set, else a new empty account.
     */
    private ManagedAccount getActiveAccount() {
        // Observables built on the fallback account are not linked to any stored account; a new
        // empty ManagedAccount is never added to the list.
        ManagedAccount account = findAccount(globalAccount);
        if (account != null) {
            return account;
        }
        return (Boolean) ((AbstractSetting) onlineSetting()).getValue() ? globalAccount : new ManagedAccount();
    }

    /**
     * Returns true if the account name is available (not taken and not empty).
     */
    private boolean isNameAvailable(String name) {
        // Empty names are never available, so createRandomId cannot return an empty value.
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).matches(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds or updates an account in the list, or removes it when its
     * {@link ActiveAccountObservable} value is set.
     *
     * @return true when the list was modified
     */
    public boolean setAccount(Account account) {
        // Accounts not enabled for calls are rejected before the list is touched.
        if (!account.isEnabledForCalls()) {
            return false;
        }
        // An active value means the account is removed from the list; otherwise it is added or
        // updated.
        boolean active = new ActiveAccountObservable(this, account).getValue();
        boolean changed;
        ManagedAccount removedAccount = null;
        synchronized (accounts) {
            int index = AudioUtils.indexOfSorted(com.seldezo.client.accounts.BaseAccount.accountComparator(), accounts, account);
            if (index >= 0) {
                if (active) {
                    removedAccount = accounts.remove(index);
                    removedAccount.setListener(null);
                    changed = true;
                } else {
                    ManagedAccount current = accounts.get(index);
                    if (!current.isEquivalent(account)) {
                        current.copyFrom(account);
                        changed = true;
                    } else {
                        // An equivalent account can still differ in username, so the username is
                        // compared separately and copied on its own.
                        if (!current.getUsername().equals(account.getUsername())) {
                            current.setUsername(account.getUsername());
                            changed = true;
                        } else {
                            changed = false;
                        }
                    }
                }
            } else if (active) {
                changed = false;
            } else {
                ManagedAccount created = new ManagedAccount();
                created.copyFrom(account);
                // A host that matches an existing account gets a freshly generated device ID so
                // the entries stay distinguishable.
                if (!isNameAvailable(account.getHost())) {
                    // Generate a new device ID for the account if it's not unique.
                    created.setDeviceId(getDeviceId());
                }
                created.setListener(new AccountListener() {
                    @Override
                    public void onAccountAdded(ManagedAccount account) {
                        AccountManager.onAccountUpdated(AccountManager.this, account);
                    }

                    @Override
                    public void onAccountRemoved(ManagedAccount account) {
                        AccountManager.onAccountDeleted(AccountManager.this);
                    }
                });
                AudioUtils.addSortedUnique(com.seldezo.client.accounts.BaseAccount.accountComparator(), (List) accounts, created);
                changed = true;
            }
        }
        // Clean-up of the removed account runs only after the accounts lock has been released.
        if (removedAccount != null) {
            new AccountDataCleanupTask(this, "delete account files", account).start();
            removedAccount.clear();
        }
        if (changed) {
            notifyChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Image loader callback invoked when an account picture finished loading.
     */
    @Override
    public void onImage(Object context, int size, String key, RefCountedHandle handle) {
        // Keys have the form username@network and are split at the first '@'; for example
        // "user@net" gives username "user" and network "net". Keys without '@' are ignored.
        int index = key.indexOf('@');
        if (index < 0) {
            return;
        }
        String username = key.substring(0, index);
        String network = key.substring(index + 1);
        synchronized (accounts) {
            ManagedAccount account = (ManagedAccount) AudioUtils.findSorted(com.seldezo.client.accounts.BaseAccount.accountComparator(),
                    accounts,
                    new com.seldezo.client.accounts.BaseAccount(username, null, network));
            if (account == null) {
                return;
            }
            account.setPicture(handle);
        }
        // Pictures are not persisted, so listeners are notified without a save.
        notifyChanged(false);
    }

    /**
     * Image loader callback for a missing image; ignored.
     */
    @Override
    public void onNoImage(Object context, int size, String key) {
    }

    /**
     * Returns an {@link AccountIntObservable} for the active account.
     */
    @Override
    public SettingEntry<Integer> historyTextSetting() {
        return new AccountIntObservable(this, getActiveAccount());
    }

    /**
     * Returns an {@link AccountBoolObservable} for the active account.
     */
    @Override
    public SettingEntry<Boolean> protectHistorySetting() {
        return new AccountBoolObservable(this, getActiveAccount());
    }

    /**
     * Finds the account corresponding to {@code account} or returns null when not present.
     */
    public Account getAccount(Account account) {
        return findAccount(account);
    }

    /**
     * Retrieves a typed value from the settings snapshot using the supplied default when absent.
     */
    @Override
    public <T> T get(String name, T defaultValue) {
        return getValue2(name, defaultValue);
    }

    public <T> T getValue2(String name, T defaultValue) {
        // The type of the default selects the lookup. A null default or an unsupported type
        // returns null, and a null String default is treated as "".
        if (defaultValue instanceof Boolean) {
            boolean def = (Boolean) defaultValue;
            if (settings != null && settings.has(name)) {
                return (T) (Boolean) settings.optBoolean(name, def);
            } else {
                return (T) (Boolean) def;
            }
        }
        if (defaultValue instanceof Integer) {
            int def = (Integer) defaultValue;
            if (settings != null && settings.has(name)) {
                return (T) (Integer) settings.optInt(name, def);
            } else {
                return (T) (Integer) def;
            }
        }
        if (defaultValue instanceof String) {
            String def = (String) defaultValue;
            if (settings != null && settings.has(name)) {
                return (T) settings.optString(name, def != null ? def : "");
            } else {
                return (T) (def != null ? def : "");
            }
        }
        return null;
    }

    /**
     * Returns an {@link AccountLevelObservable} for the active account.
     */
    @Override
    public SettingEntry<Integer> historyVoiceSetting() {
        return new AccountLevelObservable(this, getActiveAccount());
    }

    /**
     * Returns whether the stored counterpart of the global account needs a picture update
     * for the supplied timestamp.
     */
    @Override
    public boolean isExpired(long timestamp) {
        // Timestamps of 2 or less are rejected without a lookup, matching the threshold used in
        // getStatusInfo.
        if (timestamp <= 2) {
            return false;
        }
        ManagedAccount account = findAccount(globalAccount);
        return account != null && account.needsPictureUpdate(timestamp);
    }

    /**
     * Sets the default account used as the global account and clears the cache of its stored counterpart.
     */
    public void setDefaultAccount(Account account) {
        // The copy is made under the accounts lock so it does not interleave with lookups that
        // compare against the global account.
        synchronized (accounts) {
            globalAccount.copyFrom(account);
        }
        if (account != null) {
            ManagedAccount stored = findAccount(account);
            if (stored != null) {
                stored.clearCache();
            }
        }
    }

    /**
     * Removes every observer registered for the supplied setting and releases it once per removal.
     */
    @Override
    public void add(Loadable<Object> observer) {
        // Every registration of this observable under its name is removed, and release is called
        // once per removed registration, outside the lock.
        int n;
        synchronized (observers) {
            List<Pair<SettingEntry<Object>, SettingObserver>> list = observers.get(((AbstractSetting<Object>) observer).getName());
            if (list == null) {
                return;
            }
            n = 0;
            for (Iterator<Pair<SettingEntry<Object>, SettingObserver>> i = list.iterator(); i.hasNext(); ) {
                Pair<SettingEntry<Object>, SettingObserver> pair = i.next();
                if (pair.first == observer) {
                    n++;
                    i.remove();
                }
            }
        }
        for (int i = 0; i < n; i++) {
            observer.release();
        }
    }

    /**
     * Returns the first account that reports {@code isMuted()}, or null if none.
     */
    @Override
    public Account activeAccount() {
        synchronized (accounts) {
            for (ManagedAccount account : accounts) {
                if (account.isMuted()) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Returns a {@link HistoryAlertSizeSetting} for the active account.
     */
    @Override
    public SettingEntry<Integer> soloSetting() {
        return new HistoryAlertSizeSetting(this, this.getActiveAccount());
    }

    /**
     * Notifies observers registered for the supplied setting name.
     */
    @Override
    public void remove(String name) {
        notifyObservers(name);
    }

    /**
     * Returns an {@link ActiveAccountObservable} for the global account.
     */
    @Override
    public SettingEntry<Boolean> onlineSetting() {
        // Built on the global account itself, not on its stored counterpart.
        return new ActiveAccountObservable(this, globalAccount);
    }

    /**
     * Returns a {@link SharedDeviceAccountSetting} for the active account.
     */
    @Override
    public SettingEntry<Boolean> removeOnExitSetting() {
        final ManagedAccount account = getActiveAccount();
        return new SharedDeviceAccountSetting(this, account, account.getSettingsStore());
    }

    /**
     * Registers an observer for a setting and loads the setting.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addObserver(Loadable<Object> observable, SettingObserver observer) {
        synchronized (observers) {
            List<Pair<SettingEntry<Object>, SettingObserver>> list = observers.get(((AbstractSetting<Object>) observable).getName());
            if (list == null) {
                list = new ArrayList<>();
                observers.put(((AbstractSetting<Object>) observable).getName(), list);
            }
            list.add(new Pair(observable, observer));
        }
        // Loading happens after the observers lock is released, so the lock is not held while the
        // setting loads.
        observable.load();
    }

    /**
     * Returns a {@link HistoryRetentionSetting} for the active account.
     */
    @Override
    public SettingEntry<Integer> statusSetting() {
        return new HistoryRetentionSetting(this, getActiveAccount(), protectHistorySetting(), removeOnExitSetting());
    }

    /**
     * Detaches every account, deletes its files and clears it, then saves the list.
     */
    public void deleteAllAccounts() {
        ArrayList<ManagedAccount> list;
        synchronized (accounts) {
            // Works on a copy, so file deletion and clearing run without holding the accounts
            // lock. An empty list returns without notifying listeners or saving.
            list = new ArrayList<>(accounts);
            accounts.clear();
        }
        if (list.isEmpty()) {
            return;
        }
        for (ManagedAccount account : list) {
            account.setListener(null);
            new AccountDataCleanupTask(this, "delete account files", account).start();
            account.clear();
        }
        notifyChanged(true);
    }

    /**
     * Returns an observable for the size setting of the account history.
     */
    @Override
    public SettingEntry<Integer> historyAdminSetting() {
        return new HistoryAdminSizeSetting(this, getActiveAccount());
    }

    /**
     * Returns a {@link SharedDeviceAccountSetting} for the specified account.
     */
    @Override
    public SettingEntry<Boolean> mutedSetting(Account account) {
        return new SharedDeviceAccountSetting(this, account, AccountRegistry.getOrCreateSettings(account));
    }

    /**
     * Returns a {@link SharedDeviceAccountSetting} for the specified account: a shared-device account
     * stays signed in for its shift. A null account reads the active account.
     */
    @Override
    public SettingEntry<Boolean> getSignedIn(Account account) {
        return mutedSetting(account != null ? account : getActiveAccount());
    }

    /**
     * Returns an {@link AccountSwitchingSetting} for the active account.
     */
    @Override
    public SettingEntry<Boolean> getAccountSwitchingEnabled() {
        final ManagedAccount account = getActiveAccount();
        return new AccountSwitchingSetting(this, account, AccountRegistry.getOrCreateSettings(account));
    }

    /**
     * Loads accounts from storage, sorts them and populates the internal list.
     */
    @Override
    public void reload() {
        JSONArray array = null;
        // A missing or empty value leaves the list empty. A parse error is logged and returns
        // early, leaving the current list and its listeners untouched.
        String json = ((AppStorage) AppStorage.getInstance()).getOptionalString("accounts");
        if (json != null && json.length() > 0) {
            try {
                array = new JSONArray(json);
            } catch (JSONException ex) {
                App.getCoreSettings().logError("Error parsing accounts: " + ex);
                return;
            }
        }
        boolean migrated = false;
        synchronized (accounts) {
            // Listeners are detached from the old entries before they are dropped, so they no
            // longer report to this manager.
            for (ManagedAccount account : accounts) {
                account.setListener(null);
            }
            accounts.clear();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.optJSONObject(i);
                    // Retention migration runs on the raw entry before it is parsed; any migration
                    // marks the list for saving.
                    migrated |= (new HistorySettings(entry)).migrateHistoryRetention();
                    ManagedAccount account = new ManagedAccount();
                    // Entries that fail to parse are skipped without stopping the rest of the
                    // load.
                    if (!account.parseJson(entry)) {
                        account = null;
                    }
                    if (account != null) {
                        account.setListener(new AccountListener() {
                            @Override
                            public void onAccountAdded(ManagedAccount account) {
                                AccountManager.onAccountUpdated(AccountManager.this, account);
                            }

                            @Override
                            public void onAccountRemoved(ManagedAccount account) {
                                AccountManager.onAccountDeleted(AccountManager.this);
                            }
                        });
                        account.updateHasPicture();
                        AudioUtils.addSortedUnique(com.seldezo.client.accounts.BaseAccount.accountComparator(), (List) accounts, account);
                        migrated |= account.isReadOnly();
                    }
                }
            }
            for (int i = 0; i < accounts.size(); i++) {
                ManagedAccount account = accounts.get(i);
                {
                    // Accounts with no host get a generated device ID, which forces a save.
                    if (account.getHost() == null) {
                        // Generate a new device ID for the accounts that don't have any.
                        account.setDeviceId(getDeviceId());
                        migrated = true;
                    }
                }
            }
        }
        // Storage is rewritten only when loading changed something.
        if (migrated) {
            save();
        }
    }

    /**
     * Returns a {@link DefaultChannelNameSetting} for the active account.
     */
    @Override
    public SettingEntry<String> customStatusSetting() {
        return new DefaultChannelNameSetting(this, getActiveAccount());
    }

    /**
     * Sets the text on the global account and on its stored counterpart when present.
     */
    @Override
    public void updatePassword(String text) {
        globalAccount.setPassword(text);
        ManagedAccount account = findAccount(globalAccount);
        if (account != null) {
            account.setPassword(text);
        }
    }

    /**
     * Returns true when the in-memory settings snapshot contains the named key.
     */
    @Override
    public boolean contains(String key) {
        // An empty key is always false; the key must not be null.
        return !key.isEmpty() && settings != null && settings.has(key);
    }

    /**
     * Sets the listener for account list change notifications (stored in a weak reference).
     */
    public void setListener(AccountsListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Finds the account with the supplied username and network.
     */
    @Override
    public Account get(String username, String network) {
        if (StringUtils.isEmpty(username)) {
            return null;
        }
        return findAccount(new com.seldezo.client.accounts.BaseAccount(username, null, network));
    }

    /**
     * Returns the number of account entries currently tracked.
     */
    @Override
    public int getCount() {
        return accounts.size();
    }

    /**
     * Returns a snapshot array of all accounts.
     */
    @Override
    public Account[] getAll() {
        synchronized (accounts) {
            return accounts.toArray(new com.seldezo.client.accounts.BaseAccount[0]);
        }
    }

    /**
     * The accounts still waiting for their first sign in: the global account while it has no
     * user name yet (a new install, or after every account was removed).
     */
    public List<Account> getPendingList() {
        List<Account> list = new ArrayList<>();
        if (StringUtils.isEmpty(globalAccount.getUsername())) {
            list.add(globalAccount);
        }
        return list;
    }

    /**
     * Returns the global account object.
     */
    @Override
    public Account getCurrent() {
        return globalAccount;
    }

    /**
     * Sets the flag on the global account and on its stored counterpart when present.
     *
     * @return the result reported by the global account
     */
    @Override
    public boolean updateStatus(int flag, boolean enabled) {
        // The stored counterpart gets the same change, but only the global account's result is
        // returned.
        boolean result = globalAccount.setStatusAndSolo(flag, enabled);
        ManagedAccount account = findAccount(globalAccount);
        if (account != null) {
            account.setStatusAndSolo(flag, enabled);
        }
        return result;
    }

    /**
     * Returns the settings snapshot owner associated with this manager.
     */
    @Override
    public SettingsSnapshot getSettings() {
        return owner;
    }

    /**
     * Returns one of two fixed masks depending on {@link #removeOnExitSetting()}.
     */
    @Override
    public long getTimestamp() {
        // The two masks differ only in bit 0x4000, which is set only when the setting is true.
        return ((Boolean) ((AbstractSetting) removeOnExitSetting()).getValue()).booleanValue() ? 0xC6FF : 0x86FF;
    }

    /**
     * Clears the picture of every account.
     */
    public void refreshAll() {
        synchronized (this.accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                ManagedAccount account = accounts.get(i);
                {
                    account.clearPicture();
                }
            }
        }
    }

    /**
     * Sets the local JSON settings snapshot and notifies observers of changes.
     */
    @Override
    public void load(JSONObject settings) {
        // Replaces the whole snapshot; every observer group is notified, whatever keys changed.
        this.settings = settings;
        notifyObservers(null);
        notifyObservers(null);
    }

    /**
     * Returns true when the provided external account is present in the internal list.
     */
    @Override
    public boolean contains(Account account) {
        return this.findAccount(account) != null;
    }

    /**
     * Removes a previously registered observer entry for the supplied setting.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void removeObserver(Loadable<Object> observable, SettingObserver observer) {
        // Only the first pair matching both the observable and the observer is removed, and the
        // observable is released once.
        boolean entryRemoved = false;
        synchronized (observers) {
            List<Pair<SettingEntry<Object>, SettingObserver>> list = observers.get(((AbstractSetting<Object>) observable).getName());
            if (list == null) {
                return;
            }
            for (Iterator<Pair<SettingEntry<Object>, SettingObserver>> i = list.iterator(); i.hasNext(); ) {
                Pair<SettingEntry<Object>, SettingObserver> pair = i.next();
                if (pair.first == observable && pair.second == observer) {
                    entryRemoved = true;
                    i.remove();
                    break;
                }
            }
        }
        if (entryRemoved) {
            observable.release();
        }
    }

    @Override
    public Account getDefault() {
        // Because the list is sorted, this is the first account in comparator order.
        synchronized (this.accounts) {
            if (this.accounts.isEmpty()) {
                return null;
            }
            return this.accounts.get(0);
        }
    }

    @Override
    public RefCountedHandle getHandle(Account account) {
        if (account == null) {
            return null;
        }
        ManagedAccount stored;
        synchronized (this.accounts) {
            stored = this.findAccount(account);
        }
        // Returns the cached picture when there is one. If the account has a picture that is not
        // loaded yet, a load starts and null is returned; the result later arrives through
        // onImage.
        if (stored != null && stored.getPictureTs() > 2L) {
            RefCountedHandle image = stored.getPicture();
            if (image != null) {
                return image;
            }
            if (!stored.getHasPicture()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            // The caller must pass a BaseAccount; the key built here must match the format onImage
            // splits, with a null network written as "".
            com.seldezo.client.accounts.BaseAccount requested = (com.seldezo.client.accounts.BaseAccount) account;
            sb.append(requested.getUsername());
            sb.append("@");
            String network = requested.networkUrl;
            sb.append(network == null ? "" : network);
            this.store.load(sb.toString(), stored.getPictureFileName(), null, null);
        }
        return null;
    }

    @Override
    public String getDeviceId() {
        Connection connection = Analytics.getConnection();
        // Tries again until the first four characters of the connection name match no stored
        // account.
        for (; ; ) {
            String value = connection.getName().substring(0, 4);
            if (isNameAvailable(value)) {
                return value;
            }
        }
    }

    /**
     * Applies the value to the global account and to its stored counterpart when present.
     *
     * @return the result reported by the global account
     */
    @Override
    public boolean setCustomStatus(String name) {
        // The stored counterpart is updated as well, but the return value comes from the global
        // account.
        boolean result = globalAccount.updateCustomStatus(name);
        ManagedAccount account = findAccount(globalAccount);
        if (account != null) {
            account.updateCustomStatus(name);
        }
        return result;
    }

    /**
     * Removes the matching account, deletes its files and saves the list.
     *
     * @return true when an account was removed
     */
    @Override
    public boolean removeAccount(Account account) {
        ManagedAccount removed;
        synchronized (accounts) {
            removed = (ManagedAccount) AudioUtils.removeSorted(com.seldezo.client.accounts.BaseAccount.accountComparator(), accounts, account);
        }
        // A null return means nothing matched; listeners are not notified and nothing is saved.
        if (removed == null) {
            return false;
        }
        removed.setListener(null);
        // File deletion is started only for a non-null account.
        if (account != null) {
            new AccountDataCleanupTask(this, "delete account files", account).start();
        }
        removed.clear();
        notifyChanged(true);
        return true;
    }

    /**
     * Returns a {@link HistoryImageSizeSetting} for the active account.
     */
    @Override
    public SettingEntry<Integer> historyImageSetting() {
        return new HistoryImageSizeSetting(this, getActiveAccount());
    }

    /**
     * Applies {@code info} to the global account and its stored counterpart; saves when the
     * stored counterpart changed.
     *
     * @return the result reported by the global account
     */
    @Override
    public boolean setProfile(UserInfo info) {
        ManagedAccount account;
        boolean updated;
        // The global account is updated and its counterpart looked up under one lock, so both
        // refer to the same state.
        synchronized (this.accounts) {
            updated = this.globalAccount.setProfile(info);
            account = findAccount(this.globalAccount);
        }
        // A save happens only when the stored counterpart actually changed; a change to the global
        // account alone is not persisted.
        if (account != null && account.setProfile(info)) {
            this.notifyChanged(true);
        }
        return updated;
    }

    /**
     * Returns a {@link HistoryEmergencySizeSetting} for the active account.
     */
    @Override
    public SettingEntry<Integer> historyEmergencySetting() {
        return new HistoryEmergencySizeSetting(this, getActiveAccount());
    }

    /**
     * Finds an account by non‑empty {@code name} using internal comparisons.
     */
    @Override
    public ManagedAccount get(String name) {
        // Accounts are scanned in list order, and an empty name never matches.
        if (!StringUtils.isEmpty(name)) {
            synchronized (accounts) {
                for (int i = 0; i < accounts.size(); i++) {
                    ManagedAccount account = accounts.get(i);
                    {
                        if (account.matches(name)) {
                            return account;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a {@link HistoryLocationSizeSetting} for the active account.
     */
    @Override
    public SettingEntry<Integer> historyLocationSetting() {
        return new HistoryLocationSizeSetting(this, this.getActiveAccount());
    }

    /**
     * An account is active when it is the stored counterpart of the global account.
     */
    @Override
    public boolean isActive(Account account) {
        ManagedAccount stored = findAccount(account);
        return stored != null && stored == findAccount(globalAccount);
    }

    @Override
    public boolean isRegistered(Account account) {
        return account != null && account.isRegistered();
    }
}
