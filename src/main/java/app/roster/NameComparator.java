/*
 * Orders channel users and plain strings by name, comparing their UTF-8 bytes as unsigned values
 * so that a shorter name which is a prefix of a longer one sorts first.
 */
package app.roster;

import app.device.ObjectComparator;
import app.session.StringUtils;

class NameComparator extends ObjectComparator {
    @Override
    public int compare(Object a, Object b) {
        // Nulls and other types count as an empty name, which sorts before any nonempty one.
        String lhs = null;
        if (a != null) {
            if (a instanceof ChannelUser) {
                lhs = ((ChannelUser) a).getName();
            } else if (a instanceof String) {
                lhs = (String) a;
            }
        }
        String rhs = null;
        if (b != null) {
            if (b instanceof ChannelUser) {
                rhs = ((ChannelUser) b).getName();
            } else if (b instanceof String) {
                rhs = (String) b;
            }
        }
        byte[] left = (lhs == null) ? new byte[0] : StringUtils.toUtf8Bytes(lhs);
        byte[] right = (rhs == null) ? new byte[0] : StringUtils.toUtf8Bytes(rhs);
        int min = Math.min(right.length, left.length);
        for (int i = 0; i < min; i++) {
            // Masking with 0xff keeps the bytes of non-ASCII characters above ASCII ones; 'Z'
            // (0x5A) sorts before 'a' (0x61).
            int x = left[i] & 0xff;
            int y = right[i] & 0xff;
            if (x > y) {
                return 1;
            } else if (x < y) {
                return -1;
            }
        }
        if (left.length > right.length) {
            return 1;
        } else if (left.length < right.length) {
            return -1;
        }
        return 0;
    }
}
