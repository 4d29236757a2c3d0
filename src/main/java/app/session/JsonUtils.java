/*
 * Converts between JSON and app lists and arrays, and formats longs as hex. The readers return
 * null rather than an empty result when nothing usable is found. The put helpers write a key only
 * when there is something to store, except putArray, which always writes it.
 */
package app.session;

import app.text.TextBuilders;

import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * Expects 0..255: the high nibble is symbol >> 4 and the low nibble is the remainder, each
	 * mapped to a lowercase hex digit; e.g. 171 gives a=10 and b=11, so "ab".
	 */
	private static String toHexPair(int symbol) {
		int a = symbol >> 4;
		int b = symbol - (a << 4);

		StringBuilder sb = TextBuilders.newBuilderWith("");
		if (a < 10)
			a += '0';
		else {
			a += 'a';
			a -= 10;
		}
		sb = TextBuilders.newBuilderWith(sb.append((char) a).toString());
		if (b < 10)
			b += '0';
		else {
			b += 'a';
			b -= 10;
		}
		sb.append((char) b);

		return sb.toString();
	}

	public static JSONObject newJsonObject(String key, String value) {
		JSONObject result = new JSONObject();
		try {
			result.put(key, value);
		} catch (JSONException ex) {
		}
		return result;

	}

	/**
	 * Collects the keyField string from each object element, skipping non-object elements and
	 * values ImageUtils.isEmpty rejects; returns null, not an empty list, when nothing qualifies.
	 */
	public static ObjectArrayList toStringList(JSONArray jsonArray, String keyField) {
		if (jsonArray == null) {
			return null;
		}

		ObjectArrayList result = null;
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			if (jsonObject == null) {
				continue;
			}

			String item = jsonObject.optString(keyField, null);
			if (ImageUtils.isEmpty(item)) {
				continue;
			}

			if (result == null) {
				result = new ButtonList();
			}

			result.add(item);
		}

		return result;
	}

	public static ServerAddress[] toContactArray(JSONObject jsonObject, String keyField) {
		if (jsonObject == null)
			return null;
		ServerAddress[] members = null;
		String tos;

		try {
			// getJSONArray throws when the key is missing or is not an array; the catch below
			// turns that into a null result.
			JSONArray toArray = jsonObject.getJSONArray(keyField);
			if (toArray.length() > 0) {
				ObjectArrayList spos = null;

				for (int i = 0; i < toArray.length(); i++) {
					tos = toArray.optString(i);
					if ((tos != null) && (tos.length() > 0)) {
						if (spos == null)
							spos = new ButtonList();
						spos.add(new ServerAddress(tos, false));
					}
				}
				if ((spos != null) && (spos.size() > 0)) {
					int c = 0;
					members = new ServerAddress[spos.size()];
					for (int i = 0; i < spos.size(); i++)
						members[c++] = (ServerAddress) spos.get(i);
				}
			}
		} catch (JSONException ignored) {
		}
		return members;
	}

	public static String[] toStringArray(Object data, int flags) {
		ObjectArrayList list = toStringList(data, flags);
		if (list == null) {
			return null;
		}
		String[] result = new String[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			result[i] = (String) list.get(i);
		}
		return result;
	}

	public static ObjectArrayList toStringList(Object data, int flags) {
		if (data == null) {
			return null;
		}

		// Flag bits: 1 skips empty strings, 2 lowercases, 4 removes duplicates, 8 sorts
		boolean skipEmpty = (flags & 0x01) != 0;
		boolean makeLowercase = (flags & 0x02) != 0;
		boolean removeDuplicates = (flags & 0x04) != 0;
		boolean sort = (flags & 0x08) != 0;

		// A lone string becomes a one-element list; only the skip-empty bit applies, so it is
		// neither lowercased nor deduplicated.
		if (data instanceof String) {
			String item = (String) data;
			if ((item.length() <= 0) && skipEmpty) {
				return null;
			}

			return new ButtonList(item);
		} else if (data instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) data;
			if (jsonArray.length() <= 0) {
				return null;
			}

			ObjectArrayList result = null;
			ObjectArrayList temp = null;
			for (int i = 0; i < jsonArray.length(); ++i) {
				String item = jsonArray.optString(i, null);
				if (item == null) {
					continue;
				}

				if ((item.length() <= 0) && skipEmpty) {
					continue;
				}

				if (removeDuplicates) {
					if (temp == null) {
						temp = new ButtonList();
					}

					// The comparator is case-insensitive when lowercasing is requested, so "A" and
					// "a" count as the same item. An item is skipped when insertIfAbsent returns
					// false. When sorting is also requested, every item is skipped, because temp
					// replaces result afterwards.
					if (!AudioUtils.insertIfAbsent(makeLowercase ?
							StringUtils.getCaseInsensitiveOrder() :
							StringUtils.getNaturalOrder(), temp, item) || sort) {
						continue;
					}
				}

				if (result == null) {
					result = new ButtonList();
				}
				result.add(item);
			}

			// With both bits set, for example flags 12, result becomes temp, which is lowercased
			// below but not sorted again.
			if (removeDuplicates && sort) {
				result = temp;
			}

			if ((result != null) && (result.size() > 0)) {
				if (makeLowercase) {
					for (int i = 0; i < result.size(); ++i) {
						result.set(i, ImageUtils.toLowerCaseNormalized((String) result.get(i)));
					}
				}

				if (sort && (result != temp)) {
					result.sort(StringUtils.getNaturalOrder());
				}
			}

			if ((result != null) && (result.size() > 0)) {
				return result;
			}

			return null;
		}

		return null;
	}

	/**
	 * Splits the value into eight bytes and emits the least significant byte first, so 0x0102
	 * becomes "0201000000000000"; the top byte uses >>> so the sign bit cannot make it negative.
	 */
	public static String toHex(long value) {
		long a1 = value & 0x00000000000000FFl;
		long a2 = (value & 0x000000000000FF00l) >> 8;
		long a3 = (value & 0x0000000000FF0000l) >> 16;
		long a4 = (value & 0x00000000FF000000l) >> 24;
		long a5 = (value & 0x000000FF00000000l) >> 32;
		long a6 = (value & 0x0000FF0000000000l) >> 40;
		long a7 = (value & 0x00FF000000000000l) >> 48;
		long a8 = (value & 0xFF00000000000000l) >>> 56;
		String s1 = toHexPair((int) a1);
		String s2 = toHexPair((int) a2);
		String s3 = toHexPair((int) a3);
		String s4 = toHexPair((int) a4);
		String s5 = toHexPair((int) a5);
		String s6 = toHexPair((int) a6);
		String s7 = toHexPair((int) a7);
		String s8 = toHexPair((int) a8);
		return s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8;
	}

	/**
	 * Default-valued keys are omitted, so a reader must apply the same defaultValue when the key
	 * is absent.
	 */
	public static void putIfChanged(JSONObject json, String key, long value, long defaultValue)
			throws JSONException {
		if (value != defaultValue) {
			json.put(key, value);
		}
	}

	public static void putIfNotEmpty(JSONObject json, String key, String value)
			throws JSONException {
		if ((value != null) && (value.length() > 0)) {
			json.put(key, value);
		}
	}

	public static void putNonEmptyArray(JSONObject json, String key, String[] value)
			throws JSONException {
		// Null items are dropped, and the key is written only if at least one non-null item
		// remains; the cast selects the put(String, Object) overload.
		if ((value == null) || (value.length <= 0)) {
			return;
		}

		JSONArray array = new JSONArray();
		for (String item : value) {
			if (item != null) {
				array.put(item);
			}
		}

		if (array.length() > 0) {
			json.put(key, (Object) array);
		}
	}

	/**
	 * Unlike putNonEmptyArray, this always writes the key, using an empty array for null or empty
	 * input.
	 */
	public static void putArray(JSONObject json, String key, String[] value)
			throws JSONException {
		JSONArray array = new JSONArray();
		if ((value != null) && (value.length > 0)) {
			for (String item : value) {
				if (item != null) {
					array.put(item);
				}
			}
		}
		json.put(key, (Object) array);
	}
}
