package app.uri;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links (type 1), e-mail addresses (type 2) and phone numbers (type 4) in a text.
 */
public final class UriParser {

	private UriParser() {
	}

	/**
	 * The matches of the types in the mask (7 finds all three), in text order, each with its start
	 * as major and its end (exclusive) as minor. Where matches overlap, the one that starts first
	 * is kept, and of two at the same start the longer one. Null for a null or empty text.
	 */
	public static List<ContactUri> parse(CharSequence text, int types) {
		if (text == null || text.length() == 0) {
			return null;
		}
		ArrayList<ContactUri> found = new ArrayList<>();
		if ((types & 1) != 0) {
			find(text, Patterns.WEB_URL, 1, found);
		}
		if ((types & 2) != 0) {
			find(text, Patterns.EMAIL_ADDRESS, 2, found);
		}
		if ((types & 4) != 0) {
			find(text, Patterns.PHONE, 4, found);
		}
		Collections.sort(found, (a, b) -> a.major != b.major ? Integer.compare(a.major, b.major)
				: Integer.compare(b.minor, a.minor));
		ArrayList<ContactUri> result = new ArrayList<>();
		int end = 0;
		for (ContactUri uri : found) {
			if (uri.major >= end) {
				result.add(uri);
				end = uri.minor;
			}
		}
		return result;
	}

	private static void find(CharSequence text, Pattern pattern, int type, List<ContactUri> out) {
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			if (type == 4 && digits(m.group()) < 5) {
				// As Linkify does: shorter digit runs are not taken for phone numbers.
				continue;
			}
			ContactUri uri = new ContactUri(m.group(), type, m.start(), m.end());
			if (uri.getValue() != null) {
				out.add(uri);
			}
		}
	}

	private static int digits(String s) {
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i))) {
				n++;
			}
		}
		return n;
	}
}
