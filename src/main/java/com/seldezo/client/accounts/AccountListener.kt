package com.seldezo.client.accounts

/**
 * Implementers receive the Account3 instance being added or removed.
 */
interface AccountListener
{
	fun onAccountAdded(account: Account3)
	fun onAccountRemoved(account: Account3)
}
