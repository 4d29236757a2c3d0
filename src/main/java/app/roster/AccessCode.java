/*
 * Models one access code in one of two forms: bound to a username, or carrying a count of
 * remaining uses. Both forms have a creation timestamp in milliseconds. fromJson and toJson
 * convert to and from JSON whose timestamp is in seconds, and fromJson rejects records that lack
 * what their form needs. Static comparators, created on first request and then cached, order codes
 * by code text, username or timestamp. The two text comparators also accept plain strings as keys,
 * so a list can be searched with a bare string.
 */
package app.roster;

import com.seldezo.platform.ImageUtils;

import app.device.ObjectComparator;
import app.session.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessCode {
    private static ObjectComparator codeComparator;
    private String code;
    private long timestamp;
    private String username;
    private static ObjectComparator timestampComparator;
    /**
     * Picks the form: true uses username, false uses remaining. isUsable and toJson branch on it.
     */
    private boolean byUsername;
    private static ObjectComparator usernameComparator;
    private int remaining;

    public AccessCode(String code, String username, long timestamp) {
        this.code = code;
        this.username = username;
        this.timestamp = timestamp;
        this.byUsername = true;
    }

    public AccessCode(String code, int remaining, long timestamp) {
        this.code = code;
        this.remaining = remaining;
        this.timestamp = timestamp;
        this.byUsername = false;
    }

    /**
     * Returns null for a null object, an empty code, a missing or non-positive timestamp, or a
     * record that lacks its form's field: an empty username, or remaining at 0 or below. Example:
     * timestamp 1700000000 is stored as 1700000000000 ms.
     */
    public static AccessCode fromJson(JSONObject json, boolean byUsername) {
        if (json == null) {
            return null;
        }
        String code = json.optString("code");
        String username;
        long timestamp = json.optLong("timestamp", -1L);
        if (ImageUtils.isEmpty(code) || timestamp <= 0) {
            return null;
        }
        AccessCode model;
        if (byUsername) {
            username = json.optString("username");
            if (ImageUtils.isEmpty(username)) {
                return null;
            }
            model = new AccessCode(code, username, timestamp * 1000L);
        } else {
            int remaining = json.optInt("remaining", 0);
            if (remaining <= 0) {
                return null;
            }
            model = new AccessCode(code, remaining, timestamp * 1000L);
        }
        return model;
    }

    /**
     * Built on first call and kept in a static field, so later calls return the same instance. The
     * creation is not synchronized.
     */
    public static ObjectComparator getCodeComparator() {
        if (codeComparator == null) {
            codeComparator = new ObjectComparator() {
                @Override
                public int compare(Object left, Object right) {
                    String s2;
                    String s1;
                    // A null, a non-AccessCode non-String, or a null code compares as "". Such
                    // entries sort with empty strings, and the compare never throws.
                    if (left != null) {
                        if (left instanceof AccessCode) {
                            s1 = ((AccessCode)left).code != null ? ((AccessCode)left).code : "";
                        } else if (left instanceof String) {
                            s1 = (String) left;
                        } else {
                            s1 = "";
                        }
                    } else {
                        s1 = "";
                    }

                    if (right != null) {
                        if (right instanceof AccessCode) {
                            if (((AccessCode) right).code != null) {
                                s2 = ((AccessCode)right).code;
                            } else {
                                s2 = "";
                            }
                        } else if (right instanceof String) {
                            s2 = (String) right;
                        } else {
                            s2 = "";
                        }
                    } else {
                        s2 = "";
                    }

                    return StringUtils.compareIgnoreCase(s1, s2);
                }
            };
        }

        return codeComparator;
    }

    /**
     * Same null and type handling as the code comparator, but it reads getUsername. A counted-use
     * code has no username, so it compares as "".
     */
    static ObjectComparator getUsernameComparator() {
        if (usernameComparator == null) {
            usernameComparator = new ObjectComparator() {
                @Override
                public int compare(Object left, Object right) {
                    String leftText, rightText;

                    if (left != null) {
                        if (left instanceof AccessCode) {
                            leftText = ((AccessCode)left).getUsername();
                            if (leftText == null) {
                                leftText = "";
                            }
                        } else if (left instanceof String) {
                            leftText = (String) left;
                        } else leftText = "";
                    } else leftText = "";

                    if (right != null) {
                        if (right instanceof AccessCode) {
                            rightText = ((AccessCode)right).getUsername();
                            if (rightText == null) {
                                rightText = "";
                            }
                        } else if (right instanceof String) {
                            rightText = (String) right;
                        } else rightText = "";
                    } else rightText = "";

                    return StringUtils.compareIgnoreCase(leftText, rightText);
                }
            };
        }

        return usernameComparator;
    }

    public static ObjectComparator getTimestampComparator() {
        if (timestampComparator == null) {
            timestampComparator = new ObjectComparator() {
                @Override
                public int compare(Object left, Object right) {
                    long leftNumber;
                    long rightNumber;
                    long rightTimestamp = 0;
                    // Anything that is not an AccessCode counts as timestamp 0, so it sorts before
                    // any real code.
                    if (left != null && left instanceof AccessCode) {
                        leftNumber = ((AccessCode)left).timestamp;
                    } else leftNumber = 0;
                    if (right != null && right instanceof AccessCode) {
                        rightNumber = ((AccessCode)right).timestamp;
                    } else rightNumber = rightTimestamp;

                    // Returns -1, 0 or 1 instead of a difference, because casting a long
                    // difference to int could change its sign.
                    if (leftNumber < rightNumber) return -1;
                    else if (leftNumber == rightNumber) return 0;

                    return 1;
                }
            };
        }

        return timestampComparator;
    }

    public String getCode() {
        return this.code;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isExpired() {
        long now = System.currentTimeMillis();
        // Codes are valid for 30 days
        return this.timestamp > now || this.timestamp + 2592000000L <= now;
    }

    /**
     * A username code needs a non-empty username, and a counted code needs at least one use left.
     * Both forms need a non-empty code.
     */
    public boolean isUsable() {
        return !ImageUtils.isEmpty(this.code) && (this.byUsername && !ImageUtils.isEmpty(this.username) || !this.byUsername && this.remaining > 0);
    }

    /**
     * Returns false and leaves the count unchanged at zero. A username code keeps remaining at 0,
     * so this always returns false for it.
     */
    public boolean consumeOne() {
        if (this.remaining > 0) {
            --this.remaining;
            return true;
        } else return false;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("code", this.code);
            // Converts back to seconds, so fromJson(toJson()) gives back the same millisecond
            // timestamp.
            result.put("timestamp", this.timestamp / 1000L);
            if (this.byUsername) {
                result.put("username", this.username);
            } else result.put("remaining", this.remaining);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Carries only the non-empty identifying fields: no timestamp and no remaining count. fromJson
     * rejects the result because it lacks a timestamp.
     */
    public JSONObject toPartialJson() {
        JSONObject result = new JSONObject();

        try {
            if (!ImageUtils.isEmpty(this.code)) {
                result.put("code", this.code);
            }

            if (!ImageUtils.isEmpty(this.username)) {
                result.put("username", this.username);
            }
        } catch (JSONException e) {
        }

        return result;
    }
}
