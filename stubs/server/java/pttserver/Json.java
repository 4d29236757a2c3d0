// Stand-in for the app's server (not part of the app): a tiny JSON reader and writer.
package pttserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objects are LinkedHashMap, arrays ArrayList, numbers Long or Double. */
final class Json {
	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.pos != p.text.length()) {
			throw new IllegalArgumentException("trailing data at " + p.pos);
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> object(String text) {
		Object v = parse(text);
		if (!(v instanceof Map)) {
			throw new IllegalArgumentException("not an object");
		}
		return (Map<String, Object>) v;
	}

	static Map<String, Object> obj(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k + 1 < pairs.length; k += 2) {
			m.put((String) pairs[k], pairs[k + 1]);
		}
		return m;
	}

	static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : v instanceof Double && (Double) v == Math.floor((Double) v) ? String.valueOf(((Double) v).longValue()) : String.valueOf(v);
	}

	static long num(Map<String, Object> m, String key, long def) {
		Object v = m.get(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return v == null ? def : Long.parseLong(v.toString());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static boolean bool(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return Boolean.TRUE.equals(v) || "true".equals(v);
	}

	static List<String> strings(Object v) {
		List<String> out = new ArrayList<>();
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				if (o != null) {
					out.add(o.toString());
				}
			}
		} else if (v instanceof String && !((String) v).isEmpty()) {
			out.add((String) v);
		}
		return out;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		sb.append('"');
	}

	private void ws() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private Object value() {
		ws();
		if (pos >= text.length()) {
			throw new IllegalArgumentException("unexpected end");
		}
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			pos++;
			ws();
			if (text.charAt(pos) == '}') {
				pos++;
				return m;
			}
			while (true) {
				ws();
				String key = string();
				ws();
				expect(':');
				m.put(key, value());
				ws();
				if (text.charAt(pos) == ',') {
					pos++;
				} else {
					expect('}');
					return m;
				}
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			pos++;
			ws();
			if (text.charAt(pos) == ']') {
				pos++;
				return l;
			}
			while (true) {
				l.add(value());
				ws();
				if (text.charAt(pos) == ',') {
					pos++;
				} else {
					expect(']');
					return l;
				}
			}
		}
		if (c == '"') {
			return string();
		}
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String n = text.substring(start, pos);
		if (n.isEmpty()) {
			throw new IllegalArgumentException("bad value at " + start);
		}
		return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				char e = text.charAt(pos++);
				switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
					default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
	}

	private void expect(char c) {
		if (pos >= text.length() || text.charAt(pos) != c) {
			throw new IllegalArgumentException("expected " + c + " at " + pos);
		}
		pos++;
	}
}
