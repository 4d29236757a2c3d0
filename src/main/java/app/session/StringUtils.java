/*
 * Static string helpers for comparison, case-insensitive search, number and version parsing, text
 * cleanup and URI host handling. compareIgnoreCase, compareNullSafe and the case-insensitive
 * comparator all go through compareRegion, passing the longer input's length so that the length
 * difference decides ties. The cleanup methods indent and normalizeText build on replaceAll and
 * normalizeNewlines. The int and long parsers accumulate negatively and check for overflow at
 * every digit. getHost relies on bracketIpv6 to wrap bare IPv6 hosts before URL parsing. Many
 * helpers answer null input with null, false, -1 or an empty string.
 */
package app.session;

import android.net.Uri;

import app.device.IntCompare;
import app.device.ObjectComparator;
import app.device.StringHelpers;
import app.text.TextBuilders;
import app.transport.api.Connection;

import com.seldezo.client.core.Analytics;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import java.net.URL;
import java.text.NumberFormat;

/**
 * Miscellaneous string utilities.
 */
public class StringUtils {
    /**
     * Non-String values compare as the empty string, so null and "" are equal and both sort before
     * any non-empty string.
     */
    private static final ObjectComparator stringOrder = new ObjectComparator() {
        @Override
        public int compare(Object a, Object b) {
            String sa = a instanceof String ? ((String)a) : "";
            String sb = b instanceof String ? ((String)b) : "";
            return sa.compareTo(sb);
        }
    };

    private static final ObjectComparator caseInsensitiveOrder = new ObjectComparator() {
        @Override
        public int compare(Object a, Object b) {
            String sa = a instanceof String ? ((String)a) : "";
            String sb = b instanceof String ? ((String)b) : "";
            // Passing the longer length lets the length difference break ties: "ab" against "AbC"
            // is equal over two characters and returns 2 - 3 = -1.
            return compareRegionIgnoreCase(sa, 0, sb, 0, Math.max(sa.length(), sb.length()));
        }
    };

    public static String stripBrackets(String text)
    {
        if (text == null)
            return null;
        int start = 0;
        // At most one bracket is removed from each end, each end checked on its own, so "[::1"
        // becomes "::1".
        if (text.startsWith("["))
            start = 1;
        int end = text.length();
        if (text.endsWith("]"))
            end--;
        return text.substring(start, end);
    }

    public static byte[] toUtf8Bytes(String value) {
        if (value == null)
            return null;
        try {
            return value.getBytes("UTF-8");
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Trims the text, shortens runs of more than {@code indent} line breaks
     * and collapses double spaces.
     */
    public static String indent(String s, int indent, boolean removeTabs) {
        if (s == null)
            return null;
        s = s.trim();

        StringBuilder nl = new StringBuilder("\n");
        StringBuilder space = new StringBuilder();
        // space holds indent line breaks and nl holds one more, so each run of more than indent
        // breaks shrinks to indent. With indent 1, "a\n\n\nb" becomes "a\nb"; with indent 0 every
        // break is removed.
        for (int i = 0; i < indent; i++) {
            nl.append("\n");
            space.append("\n");
        }
        s = normalizeNewlines(s);
        s = replaceAll(s, nl.toString(), space.toString());
        if (removeTabs)
            s = replaceAll(s, "\t", " ");
        // replaceAll rescans after each replacement, so any run of spaces, including ones left by
        // replaced tabs, ends as a single space.
        s = replaceAll(s, "  ", " ");

        return s.trim();
    }

    public static boolean isValidEmail(String email)
    {
        if (email == null)
            return false;
        int at = email.indexOf('@');
        if ((at <= 0) || (at >= email.length() - 3))
            return false;
        email = ImageUtils.toLowerCaseNormalized(email);
        // The two prefixes are checked on the form returned by ImageUtils.toLowerCaseNormalized,
        // not on the original text.
        if (email.startsWith("support@") || email.startsWith("info@"))
            return false;
        return true;
    }

    public static boolean isHex(String s, int offset, int length)
    {
        // An empty string, a negative offset, a non-positive length or a range past the end gives
        // false; a null string throws NullPointerException.
        if ((s.length() <= 0) || (offset < 0) || (length <= 0) || (offset + length > s.length()))
            return false;

        String hex = "0123456789abcdefABCDEF";
        int limit = offset + length;
        while (offset < limit)
        {
            char ch = s.charAt(offset);
            if (hex.indexOf(ch) == -1)
                return false;
            offset++;
        }
        return true;
    }

    public static String bracketIpv6(String uri) {
        // Checking input
        if (uri == null)
            return null;
        uri = uri.trim();
        if (uri.isEmpty())
            return null;

        // Getting host
        int offset = 0;
        int host = uri.indexOf("://");
        if (host >= 0)
            offset = host + 3;
        host = uri.indexOf("/", offset);
        if (host < offset)
            host = uri.length();

        // Checking host
        String hostName = uri.substring(offset, host);
        // Fewer than two colons means a plain host or host:port, which is returned as given.
        if (countChar(hostName, ':') < 2)
            return uri;
        if (hostName.startsWith("["))
            return uri;

        // Building new uri
        hostName = TextBuilders.concatPair("[", hostName);
        if (!hostName.endsWith("]"))
            hostName = TextBuilders.concatPair(hostName, "]");
        String scheme = uri.substring(0, offset);
        String path = uri.substring(host);
        return ImageUtils.emptyToNull(scheme + hostName + path.trim());
    }

    public static int compareRegion(CharSequence a, int aOffset, CharSequence b, int bOffset, int length, boolean ignoreCase)
    {
        // Each side's length is first clipped to what remains after its offset, and only the
        // common part is scanned. The first differing character decides, with a raw char-code
        // difference as the result.
        int aLength = length;
        if (aOffset + length > a.length())
            aLength = a.length() - aOffset;
        int bLength = length;
        if (bOffset + length > b.length())
            bLength = b.length() - bOffset;

        for (int offset = aOffset, limit = offset + Math.min(aLength, bLength); offset < limit; offset++, bOffset++)
        {
            char ca = a.charAt(offset);
            char cb = b.charAt(bOffset);
            if (ca != cb)
            {
                // Each character is upper-cased and then lower-cased before the difference is
                // taken, so 'A' and 'a' compare equal.
                if (ignoreCase)
                {
                    ca = Character.toUpperCase(ca);
                    ca = Character.toLowerCase(ca);
                    cb = Character.toUpperCase(cb);
                    cb = Character.toLowerCase(cb);
                }
                int delta = ca - cb;
                if (delta != 0)
                    return delta;
            }
        }

        // When the common parts are equal, the shorter side sorts first: "ab" against "abc" with
        // length 3 gives 2 - 3 = -1.
        return aLength - bLength;
    }

    public static int compareRegionIgnoreCase(CharSequence a, int aOffset, CharSequence b, int bOffset, int length)
    {
        return compareRegion(a, aOffset, b, bOffset, length, true);
    }

    public static int compareIgnoreCase(CharSequence a, CharSequence b)
    {
        int la = a.length();
        int lb = b.length();
        return compareRegion(a, 0, b, 0, la > lb ? la : lb, true);
    }

    /**
     * The result is from the second argument's view: 1 when it is higher. parseVersion always
     * returns four parts, so the loop decides unless all the parts match. "1.2" against "1.10"
     * gives [1,2,0,0] and [1,10,0,0] and returns 1. Null counts as empty, which parses to all
     * zeros.
     */
    public static int compareVersions(String realSystemVersion, String fakeSystemVersion) {
        if (realSystemVersion == null)
            realSystemVersion = "";
        if (fakeSystemVersion == null)
            fakeSystemVersion = "";
        int[] real = parseVersion(realSystemVersion);
        int[] fake = parseVersion(fakeSystemVersion);
        for (int i = 0; i < real.length; i++) {
            if (i >= fake.length)
                break;
            if (fake[i] > real[i])
                return 1;
            else if (fake[i] < real[i])
                return -1;
        }
        return IntCompare.compareInts(fake.length, real.length);
    }

    public static String getHost(String uri) {
        String r = StringUtils.bracketIpv6(uri);
        if (r == null)
            return "";
        String host = "";
        boolean containsScheme = r.contains("://");
        try {
            String stripped = stripBrackets(new URL(containsScheme ? r : "http://" + r).getHost());
            if (stripped != null)
                host = stripped;
        } catch (Throwable ignored) {
        }
        return host;
    }

    public static String decodeUtf8(byte[] buffer, int offset, int length) {
        // A null buffer, a bad range or a zero length gives null rather than an empty string.
        if ((buffer == null) || (offset < 0) || (length <= 0) || (offset + length > buffer.length))
            return null;

        String result = null;
        try {
            result = new String(buffer, offset, length, "UTF-8");
        } catch (Throwable ex) {
        }
        return result;
    }

    public static int countChar(String text, char ch) {
        if (text == null)
            return 0;
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ch)
                result++;
        }
        return result;
    }

    public static ObjectComparator getNaturalOrder() {
        return stringOrder;
    }

    public static ObjectComparator getCaseInsensitiveOrder() {
        return caseInsensitiveOrder;
    }

    public static int indexOfIgnoreCase(CharSequence string, CharSequence search)
    {
        if ((string == null) || (search == null))
            return -1;

        int searchLength = search.length();
        int stringLength = string.length();
        // An empty search matches at index 0.
        if (searchLength <= 0)
            return stringLength > 0 ? 0 : stringLength;
        if (searchLength > stringLength)
            return -1;

        int searchStart = 0;
        char first = search.charAt(0);
        // Finds the next character whose case-folded form equals the folded first search
        // character, then compares the rest. On a mismatch it resumes one past that candidate, so
        // "xAbab" searched for "ab" returns 1.
        while (true)
        {
            // Find the first character
            first = Character.toUpperCase(first);
            first = Character.toLowerCase(first);
            int i = searchStart;
            int max = string.length();
            searchStart = -1;
            while (i < max)
            {
                char c = string.charAt(i);
                c = Character.toUpperCase(c);
                c = Character.toLowerCase(c);
                if (first == c)
                {
                    searchStart = i;
                    break;
                }
                i++;
            }
            if (searchStart == -1)
                return -1;

            // If first character is found, compare the remaining string
            if (searchStart + searchLength > stringLength)
                return -1;

            i = searchStart + 1;
            int j = 1;
            while (j < searchLength)
            {
                char a = string.charAt(i++);
                a = Character.toUpperCase(a);
                a = Character.toLowerCase(a);
                char b = search.charAt(j);
                b = Character.toUpperCase(b);
                b = Character.toLowerCase(b);
                if (a != b)
                    break;
                j++;
            }

            if (j == searchLength)
                return searchStart;
            searchStart++;
        }
    }

    /**
     * Always throws; the declared return value is never produced, so callers just call it and rely
     * on the exception.
     */
    private static NumberFormatException invalidInt(String text) {
        throw new NumberFormatException(TextBuilders.concatPair("Invalid int ", text));
    }

    private static NumberFormatException invalidLong(String text) {
        throw new NumberFormatException(TextBuilders.concatPair("Invalid long ", text));
    }

    public static String formatPercent(int percent)
    {
        // The template is looked up under "util_percent", and its %value% placeholder gets the
        // number formatted for the default locale.
        String tpl = AppGlobals.getNetworkFactory().getString("util_percent");
        NumberFormat nf = NumberFormat.getInstance();
        return tpl.replace("%value%", nf.format(percent));
    }

    public static String encode(String text) {
        try {
            // Null becomes empty text. Any failure while getting the connection, encrypting or
            // converting to text returns an empty string.
            byte[] bin = StringHelpers.toUtf8Bytes(text != null ? text : "");
            Connection conn = Analytics.getConnection();
            bin = conn.encrypt(bin);
            String result = conn.toText(bin);
            return result;
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String normalizeText(String s, boolean removeTabs) {
        if (s == null)
            return null;
        s = normalizeNewlines(s);
        // Repeated replacement collapses any run of line breaks to one before breaks turn into
        // spaces, so "a\n\n\nb" becomes "a b".
        s = replaceAll(s, "\n\n", "\n");
        s = s.replace("\n", " ");
        if (removeTabs)
            s = replaceAll(s, "\t", " ");
        s = replaceAll(s, "  ", " ");
        return s.trim();
    }

    public static String normalizeNewlines(String s) {
        if (s == null)
            return s;
        s = replaceAll(s, "\r\n", "\n");
        // CRLF is turned into LF first. Any CR still left is deleted rather than turned into a
        // line break, so "a\rb" becomes "ab".
        s = replaceAll(s, "\r", "");
        return s;
    }

    public static String digitsOnly(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII 0 to 9 are kept; other Unicode digits are dropped.
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static int parseIntRange(String text, int offset, int length, int radix) {
        if (radix < 2 || radix > 36) {
            throw new NumberFormatException(TextBuilders.concatStringInt("Invalid radix: ", radix));
        }
        // A null text throws NullPointerException here. No '+' sign and no whitespace are accepted.
        if ((length < 1) || (offset < 0) || (offset + length > text.length()))
            invalidInt(text);

        int result = 0;
        boolean negative = text.charAt(offset) == '-';
        if (negative) {
            length--;
            offset++;
            if (length == 0)
                invalidInt(text);
        }
        // Digits accumulate as a negative number because Integer.MIN_VALUE has no positive
        // counterpart. max is the lowest result that can be multiplied by radix without overflow:
        // -214748364 for radix 10.
        int max = Integer.MIN_VALUE / radix;

        int end = offset + length;
        while (offset < end) {
            // Character.digit accepts letters for radixes above 10 as well as other Unicode
            // digits, and returns -1 for anything else.
            int digit = Character.digit(text.charAt(offset++), radix);
            if (digit == -1)
                invalidInt(text);
            if (max > result)
                invalidInt(text);
            int next = result * radix - digit;
            // Subtracting the digit can still wrap: -2147483640 - 9 overflows to a positive value,
            // which this check catches.
            if (next > result)
                invalidInt(text);
            result = next;
        }
        if (!negative) {
            result = -result;
            // Negating Integer.MIN_VALUE leaves it negative, so "2147483648" is rejected while
            // "-2147483648" parses.
            if (result < 0)
                invalidInt(text);
        }

        return result;
    }

    public static long parseLongRange(String text, int offset, int length, int radix) {
        if (radix < 2 || radix > 36) {
            throw new NumberFormatException(TextBuilders.concatStringInt("Invalid radix: ", radix));
        }
        // Same scheme as parseIntRange with long bounds. A null text is rejected as invalid.
        if (text == null || (length < 1) || (offset < 0) || (offset + length > text.length()))
            invalidLong(text);

        long result = 0;
        boolean negative = text.charAt(offset) == '-';
        if (negative) {
            length--;
            offset++;
            if (length == 0)
                invalidLong(text);
        }
        // Same negative accumulation as parseIntRange, with Long bounds.
        long max = Long.MIN_VALUE / radix;

        int end = offset + length;
        while (offset < end) {
            int digit = Character.digit(text.charAt(offset++), radix);
            if (digit == -1)
                invalidLong(text);
            if (max > result)
                invalidLong(text);
            long next = result * radix - digit;
            if (next > result)
                invalidLong(text);
            result = next;
        }
        if (!negative) {
            result = -result;
            if (result < 0)
                invalidLong(text);
        }

        return result;
    }

    private static int[] parseVersion(String s) {
        int[] r = new int[]{0, 0, 0, 0};
        int start = 0;
        int index = 0;
        try {
            while (true) {
                int dot = s.indexOf(".", start);
                // dot <= 0 also stops at a leading dot. After three parts the rest is parsed as
                // one, so "1.2.3.4.5" gives [1,2,3,0] because "4.5" fails to parse.
                if (dot <= 0 || index >= 3)
                    break;
                r[index] = Integer.parseInt(s.substring(start, dot));
                start = dot + 1;
                index++;
            }
            // A part that fails to parse ends parsing and leaves it and all later parts at zero:
            // "1.x.3" gives [1,0,0,0].
            r[index] = Integer.parseInt(s.substring(start));
        } catch (Throwable ignored) {
            // incorrect or corrupted version
        }
        return r;
    }

    public static String replaceAll(String string, String from, String to) {
        if ((string == null) || (from == null) || (to == null))
            return string;
        int pos = string.indexOf(from);
        if (pos <= -1)
            return string;
        // A replacement containing the searched text is applied only once
        boolean repeat = to.indexOf(from) == -1;
        while (true) {
            string = string.substring(0, pos) + to + string.substring(pos + from.length());
            pos = string.indexOf(from);
            if (repeat) {
                if (pos <= -1)
                    break;
            }
            else break;
        }
        return string;
    }

    public static int compareNullSafe(CharSequence first, CharSequence second)
    {
        if (first == null)
            first = "";
        if (second == null)
            second = "";
        // Ordinal comparison with null treated as empty, so null equals "".
        return compareRegion(first, 0, second, 0, Math.max(first.length(), second.length()), false);
    }

    public static int compareIgnoreCaseNullSafe(CharSequence first, CharSequence second)
    {
        if (first == null)
            first = "";
        if (second == null)
            second = "";
        return compareIgnoreCase(first, second);
    }

    public static boolean sameHost(String uri1, String uri2)
    {
        // Null or empty URIs give a null host, which compares as empty, so two empty URIs count as
        // the same host.
        String host1 = ImageUtils.isEmpty(uri1) ? null : Uri.parse(uri1).getHost();
        String host2 = ImageUtils.isEmpty(uri2) ? null : Uri.parse(uri2).getHost();
        return StringUtils.compareIgnoreCaseNullSafe(host1, host2) == 0;
    }

    public static boolean startsWithIgnoreCase(CharSequence string, CharSequence baseString) {
        // A null baseString throws NullPointerException; an empty one matches any non-null string.
        if ((string == null) || (baseString.length() > string.length()))
            return false;

        int length = baseString.length();
        if (string instanceof String)
            return ((String)string).regionMatches(true, 0, (String)baseString, 0, length);

        // Same comparison as String.regionMatches(true, ...)
        if (length < 0 || string.length() < length || baseString.length() < length)
            return false;

        for (int i = 0; i < length; i++) {
            char c1 = string.charAt(i);
            char c2 = baseString.charAt(i);

            // Characters match when they are equal, equal after upper-casing, or equal after
            // lower-casing.
            if ((c1 != c2) && (Character.toUpperCase(c1) != Character.toUpperCase(c2)) && (Character.toLowerCase(c1) != Character.toLowerCase(c2)))
                return false;
        }
        return true;
    }
}
