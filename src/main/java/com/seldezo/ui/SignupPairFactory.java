package com.seldezo.ui;

import com.seldezo.core.AccountInfo;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;

/**
 * Turns the '#'-marked parts of the sign-up consent text into links: the first part links to the
 * network's terms of use, the second to its privacy policy. Any other part, or a missing link,
 * gives null and stays plain text.
 */
final class SignupPairFactory implements Function2<Integer, String, Pair<String, String>> {
	static final SignupPairFactory INSTANCE = new SignupPairFactory();

	private SignupPairFactory() {
	}

	@Override
	public Pair<String, String> invoke(Integer index, String text) {
		AccountInfo customization = SeldezoClientHelper.getClient().getDefaultCustomization();
		String url = null;
		if (customization != null) {
			if (index == 0) {
				url = customization.getEmail();
			} else if (index == 1) {
				url = customization.getAvatarUrl();
			}
		}
		return url == null || url.isEmpty() ? null : new Pair<>(text, url);
	}
}
