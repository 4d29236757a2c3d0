/*
 * Queued packet of priority 8 describing an available update with its version, notes and url. The
 * base constructor stamps it with the creation time.
 */
package com.seldezo.client.core.packet;

public class UpdateRequest extends QueuedPacket {

	public UpdateRequest(String version, String notes, String url) {
		super(8);
		// A version is required because the key, equals and toString are all built from it.
		if (version == null) {
			throw new IllegalArgumentException("Version can't be null");
		}
		this.version = version;
		this.notes = notes;
		this.url = url;
	}

	public String getNotes() {
		return notes;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String getKey() {
		// The key is "update\n" plus the version. equals also compares only the version, so two
		// requests that differ only in notes or url are equal.
		return new StringBuilder("update\n").append(version == null ? "" : version).toString();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof UpdateRequest) && version.equals(((UpdateRequest)obj).version);
	}

	@Override
	public String toString() {
		return new StringBuilder("Update ").append(version).toString();
	}

	private String version;
	private String notes;
	private String url;
}
