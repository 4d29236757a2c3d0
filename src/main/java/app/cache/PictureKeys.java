package app.cache;

import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.platform.ImageUtils;

/**
 * Keys of an account's stored pictures.
 */
public final class PictureKeys {

	private PictureKeys() {
	}

	/**
	 * The prefix of every stored picture key of the account, so that listing the prefix lists the
	 * account's pictures; null for an empty user name.
	 */
	public static String accountPrefix(String username, String network) {
		if (ImageUtils.isEmpty(username)) {
			return null;
		}
		return "picture-" + BaseAccount.accountKey(username, network) + "-";
	}
}
