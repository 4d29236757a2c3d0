package com.seldezo.client.core;

/**
 * The owner an OwnerRunnable acts for: it names the client whose channel name is applied.
 */
public interface OwnerReference {
	ClientCore getClient();
}
