package app.expiry;

/**
 * Connection quality, worst to best after the three states without a measure; the ordinals
 * 3 (bad) to 7 (excellent) stand for zero to four signal bars.
 */
public enum ConnectionQualityLevel {
	UNKNOWN("unknown"),
	RECONNECTING("reconnecting"),
	ERROR("error"),
	BAD("bad"),
	POOR("poor"),
	MEDIUM("medium"),
	GOOD("good"),
	EXCELLENT("excellent");

	private final String displayName;

	ConnectionQualityLevel(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}
}
