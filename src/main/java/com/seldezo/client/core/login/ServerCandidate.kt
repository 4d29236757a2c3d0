/*
 * Describes a server address to try during login, flagged as preferred or backup, with its own
 * TriggerQueue state. Sorting orders by host comparator only, while equality and hashing also
 * check both flags.
 */
package com.seldezo.client.core.login

import app.device.TriggerQueue
import com.seldezo.core.ServerAddress

class ServerCandidate(
	val address: ServerAddress,
	val preferred: Boolean,
	val backup: Boolean
) : Comparable<ServerCandidate> {
	val state = TriggerQueue()

	override fun compareTo(other: ServerCandidate): Int = ServerAddress.getHostComparator().compare(address, other.address)

	override fun toString(): String = address.toString()

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is ServerCandidate) return false
		if (address != other.address) return false
		if (preferred != other.preferred) return false
		if (backup != other.backup) return false
		return true
	}

	/**
	 * Hashes the same three fields that equals compares, so equal candidates hash alike; state is
	 * left out of both.
	 */
	override fun hashCode(): Int {
		var result = address.hashCode()
		result = 31 * result + (if (preferred) 1 else 0)
		result = 31 * result + (if (backup) 1 else 0)
		return result
	}
}
