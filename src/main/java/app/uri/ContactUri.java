/*
 * Holds a contact link, e-mail address or phone number together with a major/minor sort position
 * used by UriComparator. The constructor strips or adds the scheme so that value holds one
 * normalised form, and toString puts the tel: or mailto: scheme back.
 */
package app.uri;

import app.session.StringUtils;
import app.text.TextBuilders;

import com.seldezo.platform.Utils;

public class ContactUri {

	private int type = 0;
	private String value;
	int major;
	int minor;

	public ContactUri(String value, int type, int major, int minor) {
		// Empty input leaves type, major and minor at 0 and value null, so toString returns an
		// empty string.
		if (Utils.isEmpty(value)) {
			return;
		}
		this.type = type;
		this.major = major;
		this.minor = minor;
		// Types other than 1, 2 and 4 keep their type and order but leave value null.
		switch (this.type) {
			case 1: // link
				if (value.indexOf("://") == -1) {
					value = TextBuilders.concatPair("http://", value);
				}
				this.value = value;
				break;
			case 2: // e-mail
				// The prefix is removed in any letter case, as tel: is below.
				if (StringUtils.indexOfIgnoreCase(value, "mailto:") == 0) {
					value = value.substring(7);
				}
				this.value = value;
				break;
			case 4: // telephone
				if (StringUtils.indexOfIgnoreCase(value, "tel:") == 0) {
					value = value.substring(4);
				}
				this.value = value;
				break;
		}
	}

	public int getMajor() {
		return this.major;
	}

	public int getMinor() {
		return this.minor;
	}


	public String getValue() {
		return this.value;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		switch (type) {
			case 4:
				return TextBuilders.newBuilderWith("tel:").append(value).toString();
			case 2:
				return TextBuilders.newBuilderWith("mailto:").append(value).toString();
			case 1:
				String s = value;
				if (StringUtils.compareRegionIgnoreCase(s, 0, "http://", 0, 7) == 0) {
					return TextBuilders.newBuilderWith("http://").append(s.substring(7)).toString();
				}
				return s;
			default:
				return "";
		}
	}
}
