/*
 * Caches contact languages fetched over HTTP for one requested code. It falls back to a fixed list
 * of 32 codes without display names whenever the cache is empty. refreshLanguages records the code
 * and start time under the lock on the languages list, then sends a GET. Unless a response belongs
 * to an older request, the callback replaces or clears the list, sets loadedCode and clears stale.
 * Every callback path dispatches the caller's completion on the given scheduler.
 */
package app.profile2;

import app.chat.Log2;
import app.connection.HttpClient;
import app.connection.Network;
import app.connection.TransferCallback;
import app.core.BaseComparator;
import app.core.Scheduler;
import app.core.StringUtils;
import app.core.TaskDispatcher;
import app.core2.ImageUtils;
import app.core2.BuiltInServerConfig;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactLanguageCache {
    /**
     * Display name is null for the built-in defaults and "" for server entries that lack one;
     * neither field changes after construction.
     */
    public static final class Language {
        private static BaseComparator byDisplayNameComparatorCache;
        private final String code;
        private final String displayName;
        private static BaseComparator byCodeComparatorCache;

        public Language(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }

        public static BaseComparator byCodeComparator() {
            // Non-Language arguments and null codes both compare as "", so a Language with a null
            // code ties with one whose code is "".
            BaseComparator baseComparator = byCodeComparatorCache;
            if (baseComparator == null) {
                baseComparator = new BaseComparator() {
                    @Override
                    public final int compare(Object left, Object right) {
                        String first = (left instanceof Language) ? codeOf((Language) left) : null;
                        String second = (right instanceof Language) ? codeOf((Language) right) : null;
                        return app.util2.StringUtils.compareCharSequences(first != null ? first : "", second != null ? second : "");
                    }
                };
                ContactLanguageCache.Language.byCodeComparatorCache = baseComparator;
            }
            return baseComparator;
        }

        // Accepts either plain strings or languages, compared by display name.
        public static BaseComparator byDisplayNameComparator() {
            // A null display name, as on every default entry, and any argument that is neither
            // String nor Language both count as "", so all defaults compare equal to one another.
            BaseComparator baseComparator = byDisplayNameComparatorCache;
            if (baseComparator == null) {
                baseComparator = new BaseComparator() {
                    @Override
                    public final int compare(Object left, Object right) {
                        String first = "";
                        if (left instanceof String) {
                            first = (String) left;
                        } else {
                            if (left instanceof Language) {
                                first = displayNameOf((Language) left);
                                if (first == null) {
                                    first = "";
                                }
                            }
                        }
                        String second = "";
                        if (right instanceof String) {
                            second = (String) right;
                        } else {
                            if (right instanceof Language) {
                                String name = displayNameOf((Language) right);
                                if (name != null) {
                                    second = name;
                                }
                            }
                        }
                        return app.util2.StringUtils.compareCharSequences(first, second);
                    }
                };
                byDisplayNameComparatorCache = baseComparator;
            }
            return baseComparator;
        }

        static String codeOf(Language language) {
            return language.code;
        }

        static String displayNameOf(Language language) {
            return language.displayName;
        }

        public final String getCode() {
            return code;
        }

        public final String getDisplayName() {
            return displayName;
        }

        /**
         * Null on either side is treated as "", so a Language with a null code matches both null
         * and "".
         */
        public final boolean matchesCode(String other) {
            if (other == null) {
                other = "";
            }
            String ownCode;
            if (code != null) {
                ownCode = code;
            } else {
                ownCode = "";
            }
            return app.util2.StringUtils.compareCharSequences(other, ownCode) == 0;
        }
    }

    /**
     * Fallback returned by getLanguageSnapshot whenever nothing is cached; it is shared, so
     * getDefaultLanguages hands out copies.
     */
    private static final Language[] DEFAULT_LANGUAGES;
    /**
     * Set when a refresh asks for a code other than the last requested one, and cleared when that
     * request's response or an error arrives. While it is set, isLoadedFor reports the new code as
     * loaded even though the list still holds the old entries.
     */
    private boolean stale;
    private final ArrayList<Language> languages = new ArrayList<>();
    /**
     * Code of the last response that reached the list, whether it succeeded, failed to parse or
     * failed in transport.
     */
    private String loadedCode;
    /**
     * Code passed to the latest refreshLanguages call; onData drops any response whose code no
     * longer matches it.
     */
    private String requestedCode;
    /**
     * Elapsed-realtime milliseconds when the latest request started; 0 means no request yet, which
     * the throttle and needsRefresh both check.
     */
    private long lastLoadTime;

    static {
        Language[] languageArr = new Language[32];
        languageArr[0] = new Language("en", null);
        languageArr[1] = new Language("ru", null);
        languageArr[2] = new Language("fr", null);
        languageArr[3] = new Language("de", null);
        languageArr[4] = new Language("ja", null);
        languageArr[5] = new Language("nl", null);
        languageArr[6] = new Language("it", null);
        languageArr[7] = new Language("es", null);
        languageArr[8] = new Language("pt", null);
        languageArr[9] = new Language("da", null);
        languageArr[10] = new Language("fi", null);
        languageArr[11] = new Language("no", null);
        languageArr[12] = new Language("sv", null);
        languageArr[13] = new Language("ko", null);
        languageArr[14] = new Language("zh", null);
        languageArr[15] = new Language("pl", null);
        languageArr[16] = new Language("tr", null);
        languageArr[17] = new Language("uk", null);
        languageArr[18] = new Language("ar", null);
        languageArr[19] = new Language("hr", null);
        languageArr[20] = new Language("cs", null);
        languageArr[21] = new Language("el", null);
        languageArr[22] = new Language("he", null);
        languageArr[23] = new Language("ro", null);
        languageArr[24] = new Language("sk", null);
        languageArr[25] = new Language("th", null);
        languageArr[26] = new Language("id", null);
        languageArr[27] = new Language("ms", null);
        languageArr[28] = new Language("ca", null);
        languageArr[29] = new Language("hu", null);
        languageArr[30] = new Language("vi", null);
        languageArr[31] = new Language("bg", null);
        DEFAULT_LANGUAGES = languageArr;
    }

    /**
     * Each call returns a new mutable list, so callers may sort or edit it without touching the
     * shared array.
     */
    public static List<Language> getDefaultLanguages() {
        Language[] language = DEFAULT_LANGUAGES;
        ArrayList<Language> list = new ArrayList<>(32);
        Collections.addAll(list, language);
        return list;
    }

    public final void refreshLanguages(final String lng, final Scheduler scheduler, final Runnable completion) {
        synchronized (languages) {
            // A different code, compared ignoring case, always refetches. For the same code, the
            // fetch is skipped only when the list is empty and the last request started under 60 s
            // ago. With an empty result from a request at 10,000 ms, a call at 50,000 ms only
            // dispatches completion, because 70,000 > 50,000; a call at 71,000 ms fetches again.
            if (!(requestedCode == null ? "" : requestedCode).equalsIgnoreCase(lng)) {
                stale = true;
            }
            else if (languages.isEmpty() && lastLoadTime > 0 && lastLoadTime + 60000 > SystemClock.elapsedRealtime()) {
                TaskDispatcher.dispatch(completion, scheduler);
                return;
            }
            // Both values are set before the request goes out, so the callback can check
            // requestedCode and needsRefresh sees the new start time at once.
            requestedCode = lng;
            lastLoadTime = SystemClock.elapsedRealtime();
            HttpClient client = new HttpClient();
            client.register(new TransferCallback() {
                @Override
                public final void onError(Network net, final int code, String message) {
                    synchronized (languages) {
                        // Clearing on error makes getLanguageSnapshot fall back to the defaults
                        // until a later load succeeds.
                        languages.clear();
                        loadedCode = lng;
                    }
                    stale = false;
                    TaskDispatcher.dispatch(completion, scheduler);
                    Log2.logError("Failed to get contact languages (" + code + "; " + message + ")");
                }

                @Override
                public final void onData(Network network, byte[][] data) {
                    synchronized (languages) {
                        // A response for a code that is no longer requested, compared exactly,
                        // leaves the list, loadedCode and stale untouched but still dispatches
                        // completion.
                        if (lng == null ? requestedCode != null : !lng.equals(requestedCode)) {
                            TaskDispatcher.dispatch(completion, scheduler);
                            return;
                        }
                        // The list is emptied before parsing, so a malformed body ends with an
                        // empty list and snapshot callers get the defaults.
                        languages.clear();
                        loadedCode = lng;
                        try {
                            // The body must be a JSON object with a "languages" array; elements
                            // that are not objects are skipped.
                            JSONArray languagesJson = new JSONObject(StringUtils.decodeToString(data)).getJSONArray("languages");
                            for (int i = 0; i < languagesJson.length(); i++) {
                                JSONObject languageJson = languagesJson.optJSONObject(i);
                                if (languageJson != null) {
                                    Language language;
                                    String languageCode = languageJson.optString("code", null);
                                    // Entries with a missing or empty code, or with notUsed set to
                                    // true, are dropped; a missing displayName becomes "".
                                    if (!(ImageUtils.isEmpty(languageCode) || languageJson.optBoolean("notUsed", false))) {
                                        language = new Language(languageCode, languageJson.optString("displayName", ""));
                                    }
                                    else {
                                        language = null;
                                    }
                                    if (language != null) {
                                        synchronized (languages) {
                                            languages.add(language);
                                        }
                                    }
                                }
                            }
                        }
                        catch (final Throwable e) {
                            // Entries added before the exception stay in the list, and stale is
                            // still cleared below.
                            Log2.logError("Failed to parse contact languages (" + e.getClass().getName() + "; " + e.getMessage() + ")");
                        }
                    }
                    stale = false;
                    TaskDispatcher.dispatch(completion, scheduler);
                }
            });
            client.get(BuiltInServerConfig.getLanguagesUrl(lng), null, true, true, null);
        }
    }

    public final boolean needsRefresh() {
        // True when no request was made or the last one started 900,000 ms (15 minutes) or more
        // ago: with lastLoadTime 1,000, a check at 901,000 returns true, since 901,000 <= 901,000.
        return lastLoadTime < 1 || lastLoadTime + 900000 <= SystemClock.elapsedRealtime();
    }

    public final List<Language> getLanguageSnapshot() {
        // The copy is taken under the lock, so later loads cannot change what the caller holds.
        synchronized (languages) {
            if (!languages.isEmpty()) {
                return new ArrayList<>(languages);
            }
        }
        return getDefaultLanguages();
    }

    public final boolean isLoadedFor(String code) {
        synchronized (languages) {
            // Unlike refreshLanguages, the code is compared case-sensitively. The result is true
            // only for the requested code, and only while a switch is pending or the list has
            // entries; after an error or an empty response it is false.
            if (code == null) {
                code = "";
            }
            return code.equals(requestedCode != null ? requestedCode : "") && (stale || !languages.isEmpty());
        }
    }

    public final String getLoadedCode() {
        return loadedCode;
    }
}
