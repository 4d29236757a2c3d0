package com.seldezo.client.accounts;

/**
 * Listener notified when the account list managed by {@link AccountList} or the data of
 * its accounts changes.
 */
public interface AccountsListener {
    /**
     * Called before any resulting save is scheduled, so storage may lag.
     */
    void onAccountsChanged();
}
