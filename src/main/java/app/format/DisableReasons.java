package app.format;

/**
 * Describes the bit mask of reasons for which the message manager disables sending and playback.
 */
public final class DisableReasons {

	private DisableReasons() {
	}

	/**
	 * Lists the set bits, lowest first: 0x21 gives "0x1, switching". Bit 0x20 is the message switch
	 * in progress; other bits are named by their value. An empty mask gives "none".
	 */
	public static String describe(int flags) {
		if (flags == 0) {
			return "none";
		}
		StringBuilder sb = new StringBuilder();
		for (int bit = 0; bit < 32; bit++) {
			int value = 1 << bit;
			if ((flags & value) == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			if (value == 0x20) {
				sb.append("switching");
			} else {
				sb.append("0x").append(Integer.toHexString(value));
			}
		}
		return sb.toString();
	}
}
