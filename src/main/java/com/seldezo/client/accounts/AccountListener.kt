package com.seldezo.client.accounts

/**
 * Implementers receive the ManagedAccount instance being added or removed.
 */
interface AccountListener
{
	fun onAccountAdded(account: ManagedAccount)
	fun onAccountRemoved(account: ManagedAccount)
}
