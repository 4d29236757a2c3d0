/*
 * Keeps the list of contact languages fetched from a server for one requested code, and falls back
 * to a fixed built-in list whenever nothing was loaded. fetchLanguages records the requested code
 * and fetch time under a lock on the languages list, then sends the request. The success and error
 * callbacks replace the list only if that code is still the latest request, then run the
 * completion callback on the given executor. isStale, getLanguages and isLoadedFor read this
 * shared state, with the list object acting as the lock for the fetch fields. Language carries a
 * code and a display name, plus two lazily built comparators.
 */
package app.cache;

import android.os.SystemClock;

import app.device.ObjectComparator;
import app.device.TaskExecutor;
import app.device.TaskRunner;
import app.device.StringHelpers;
import app.expiry.Callback;
import app.expiry.HttpRequestClient;
import app.expiry.Link;
import app.session.StringUtils;
import com.seldezo.client.core.LogKt;
import com.seldezo.platform.DefaultServers;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactLanguageCache {
    /**
     * Thirty-two fallback entries with codes only and null display names; getLanguages returns
     * them whenever the fetched list is empty.
     */
    private static final Language[] defaultLanguages = new Language[] {
            new Language("en", null),
            new Language("ru", null),
            new Language("fr", null),
            new Language("de", null),
            new Language("ja", null),
            new Language("nl", null),
            new Language("it", null),
            new Language("es", null),
            new Language("pt", null),
            new Language("da", null),
            new Language("fi", null),
            new Language("no", null),
            new Language("sv", null),
            new Language("ko", null),
            new Language("zh", null),
            new Language("pl", null),
            new Language("tr", null),
            new Language("uk", null),
            new Language("ar", null),
            new Language("hr", null),
            new Language("cs", null),
            new Language("el", null),
            new Language("he", null),
            new Language("ro", null),
            new Language("sk", null),
            new Language("th", null),
            new Language("id", null),
            new Language("ms", null),
            new Language("ca", null),
            new Language("hu", null),
            new Language("vi", null),
            new Language("bg", null)
    };

    /**
     * Copies the fallback entries into a new, presized ArrayList on each call, so callers may add
     * or remove items without touching the shared array; the Language objects themselves are
     * shared.
     */
    public static List<Language> getDefaultLanguages() {
        List<Language> res = new ArrayList<>(defaultLanguages.length);
        Collections.addAll(res, defaultLanguages);
        return res;
    }

    /**
     * Set when a fetch starts for a different code and cleared when the callback for the current
     * code finishes; isLoadedFor treats it as a pending result.
     */
    private boolean loading;

    /**
     * elapsedRealtime in milliseconds when the last request was sent, or 0 before the first one;
     * it drives both the one-minute empty-result throttle and the 15-minute staleness check.
     */
    private long fetchedAt;
    /**
     * Code whose response last updated the list, even if that response was empty or failed.
     */
    private String loadedFor;
    /**
     * Most recent code passed to fetchLanguages; callbacks for any other code leave the list
     * untouched.
     */
    private String requestedFor;
    private final List<Language> languages = new ArrayList<>();

    /**
     * Requests the language list for code and runs done on executor when the request finishes, is
     * superseded or is skipped by the throttle.
     */
    public void fetchLanguages(String code, TaskExecutor executor, final Runnable done) {
        synchronized (languages) {
            // A different code, compared ignoring case with null treated as empty, marks a load in
            // progress. The same code is fetched again unless its last result was empty and is
            // under a minute old. For example, with fetchedAt 10000, the clock at 50000 and an
            // empty list, 10000 + 60000 > 50000, so the fetch is skipped.
            if (!(requestedFor != null ? requestedFor : "").equalsIgnoreCase(code)) {
                loading = true;
            } else if (languages.isEmpty() && fetchedAt > 0 && (fetchedAt + 60000) > SystemClock.elapsedRealtime()) {
                // An empty result was fetched less than a minute ago
                TaskRunner.runWith(done, executor);
                return;
            }
            // The code and time are recorded before sending, so a later call for another code
            // overwrites requestedFor; this request's callbacks then see the mismatch and discard
            // their result.
            requestedFor = code;
            fetchedAt = SystemClock.elapsedRealtime();
            HttpRequestClient cl = new HttpRequestClient();
            cl.setListener(new Callback() {
                @Override
                public void onSuccess(Link link, byte[][] bytes) {
                    synchronized (languages) {
                        // This comparison is exact, including case; a response for a code that is
                        // no longer requested only triggers done.
                        if (!(code != null ? code : "").equals(requestedFor != null ? requestedFor : "")) {
                            TaskRunner.runWith(done, executor);
                            return;
                        }
                        // The old list is cleared before parsing, so a malformed body leaves it
                        // empty and getLanguages then returns the defaults.
                        languages.clear();
                        loadedFor = code;

                        try {
                            JSONObject json =  new JSONObject(StringHelpers.joinBytesToString(bytes));
                            JSONArray languagesJson = json.getJSONArray("languages");
                            for (int i = 0; i < languagesJson.length(); i++) {
                                JSONObject languageJson = languagesJson.optJSONObject(i);
                                if (languageJson == null) {
                                    continue;
                                }

                                // An entry is skipped if its code is missing or empty or if
                                // notUsed is true; a missing displayName becomes an empty string.
                                Language language = null;
                                String languageCode = languageJson.optString("code", null);
                                if (!ImageUtils.isEmpty(languageCode) &&
                                        !languageJson.optBoolean("notUsed", false)) {
                                    language = new Language(languageCode,
                                            languageJson.optString("displayName", ""));
                                }

                                if (language != null) {
                                    synchronized (languages) {
                                        languages.add(language);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // A parse failure keeps any entries added before it, and the load is
                            // still ended below.
                            LogKt.logWarning("Failed to parse contact languages (" +
                                    t.getClass().getName() + "; " +
                                    t.getMessage() + ")");
                        }
                        // Cleared for every outcome of a current response, so isLoadedFor then
                        // depends only on whether the list is non-empty.
                        loading = false;
                    }
                    TaskRunner.runWith(done, executor);
                }

                @Override
                public void onError(Link link, int status, String message) {
                    synchronized (languages) {
                        // Same superseded-request check as on success; an error for the current
                        // code empties the list so the defaults apply.
                        if (!(code != null ? code : "").equals(requestedFor != null ? requestedFor : "")) {
                            TaskRunner.runWith(done, executor);
                            return;
                        }
                        languages.clear();
                        loadedFor = code;
                        loading = false;
                    }
                    TaskRunner.runWith(done, executor);
                    // The warning is logged after done has been handed to the executor, outside
                    // the lock.
                    LogKt.logWarning("Failed to get contact languages (" + status + "; " + message + ")");
                }
            });
            cl.sendControl(DefaultServers.languagesUrl(code), null, true, true, null);
        }
    }

    /**
     * The cache is stale before the first fetch and once 15 minutes have passed since the last
     * request; for example, fetchedAt 1000 is stale from elapsedRealtime 901000 on.
     */
    public boolean isStale() {
        return fetchedAt < 1 || (fetchedAt + 900000) <= SystemClock.elapsedRealtime();
    }

    public List<Language> getLanguages() {
        synchronized (languages) {
            // Returns a copy taken under the lock, so later fetches cannot change the caller's
            // list.
            return languages.isEmpty() ? getDefaultLanguages() : new ArrayList<>(languages);
        }
    }

    public String getLoadedFor() {
        return loadedFor;
    }

    public boolean isLoadedFor(String code) {
        synchronized (languages) {
            // True only when code is the latest request and that request is still pending or
            // produced at least one language; an empty or failed result counts as not loaded.
            return (code != null ? code : "").equals(requestedFor != null ? requestedFor : "") &&
                   (loading || !languages.isEmpty());
        }
    }

    /**
     * Immutable pair of a language code and an optional display name.
     */
    public static class Language {
        private static ObjectComparator nameComparator;
        private static ObjectComparator codeComparator;

        public Language(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }

        /**
         * Built once and cached in a static field. It orders Language objects by code ignoring
         * case, and treats non-Language arguments and null codes as empty.
         */
        public static ObjectComparator getNameComparator() {
            ObjectComparator c = nameComparator;
            if (c == null) {
                c = new ObjectComparator() {
                    @Override
                    public int compare(Object x, Object y) {
                        String xs = "";
                        String ys = "";
                        if (x instanceof Language) {
                            xs = ((Language)x).code;
                        }
                        if (y instanceof Language) {
                            ys = ((Language)y).code;
                        }
                        return StringUtils.compareIgnoreCase(xs != null ? xs : "", ys != null ? ys : "");
                    }
                };
                nameComparator = c;
            }
            return c;
        }

        /**
         * Compares display names ignoring case; a String argument is used as is, so a plain string
         * can be compared with a Language.
         */
        public static ObjectComparator getCodeComparator() {
            ObjectComparator c = codeComparator;
            if (c == null) {
                c = new ObjectComparator() {
                    @Override
                    public int compare(Object x, Object y) {
                        String xs = "";
                        String ys = "";
                        if (x != null) {
                            if (x instanceof String) {
                                xs = (String) x;
                            } else if (x instanceof Language) {
                                xs = ((Language)x).displayName;
                            }
                        }
                        if (y != null) {
                            if (y instanceof String) {
                                ys = (String) y;
                            } else if (y instanceof Language) {
                                ys = ((Language)y).displayName;
                            }
                        }
                        return StringUtils.compareIgnoreCase(xs != null ? xs : "", ys != null ? ys : "");
                    }
                };
                codeComparator = c;
            }
            return c;

        }

        private final String code;

        public String getCode() {
            return code;
        }

        private final String displayName;

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Matches codes ignoring case, with null on either side treated as empty, so a null code
         * matches both null and "".
         */
        public boolean matchesCode(String value) {
            value = (value != null ? value : "");
            String code = (this.code != null ? this.code : "");
            return StringUtils.compareIgnoreCase(value, code) == 0;
        }
    }
}
