/*
 * Turns language codes into display names and normalizes arrays of codes. It uses a static
 * ContactLanguageCache for the current UI language when one is available, and otherwise Java
 * Locale names or the built-in defaults. loadThenRun reposts itself to the UI thread, then either
 * runs afterLoad at once or lets the cache refresh. The other static methods only read the shared
 * cache.
 */
package app.profile;

import app.core2.AppState;
import com.seldezo.ui.SeldezoBaseApplication;

import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.profile2.ContactLanguageCache;
import app.util2.ListUtils;
import app.util2.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class LanguageFormatter implements ValueFormatter {
    @Override
    public String format(String value) {
        return LanguageFormatter.formatLanguage(value);
    }

    @Override
    public String getNotSetLabel() {
        return AppState.getLanguageManager().lookupString("profile_property_not_set");
    }

    public static void loadThenRun(Runnable beforeLoad, Runnable afterLoad) {
        SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
        if (application.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            // Reposting the same call means the thread check, the lazy creation and the freshness
            // test all run on the UI thread.
            application.runOnUiThread(() -> LanguageFormatter.loadThenRun(beforeLoad, afterLoad), 0);
            return;
        }
        if (cache == null) {
            cache = new ContactLanguageCache();
        }
        String language = AppState.getLanguageManager().getShortName();
        // If the data is fresh for the current short language name, afterLoad runs synchronously.
        // Otherwise beforeLoad runs first and afterLoad is passed to refreshLanguages.
        if (cache.isLoadedFor(language) && !cache.needsRefresh()) {
            if (afterLoad != null) {
                afterLoad.run();
            }
        } else {
            if (beforeLoad != null) {
                beforeLoad.run();
            }
            cache.refreshLanguages(language, SeldezoBaseApplication.getInstance(), afterLoad);
        }
    }

    public static String formatLanguage(String code) {
        if (code == null) {
            return null;
        }
        List<ContactLanguageCache.Language> languages = null;
        if (cache != null) {
            String loaded = cache.getLoadedCode();
            // A cache loaded for another language, or one with a null loaded code, is ignored so
            // that names from that language are not shown.
            if ((loaded == null ? "" : loaded).equalsIgnoreCase(
                    AppState.getLanguageManager().getShortName())) {
                languages = cache.getLanguageSnapshot();
            }
        }
        if (languages != null) {
            for (int i = 0; i < languages.size(); i++) {
                ContactLanguageCache.Language language = languages.get(i);
                // The first matching entry decides. If its display name is empty, the scan stops
                // and the Locale lookup below is used.
                if (language.matchesCode(code)) {
                    String result = language.getDisplayName();
                    if (!ImageUtils.isEmpty(result)) {
                        return result;
                    }
                    break;
                }
            }
        }
        String name = null;
        if (!ImageUtils.isEmpty(code)) {
            try {
                // Java's name for the code in the UI language is used; for example, "de" under UI
                // language "en" gives German. The name goes through ImageUtils.toLowerCaseChars,
                // and any failure returns the code unchanged.
                name = ImageUtils.toLowerCaseChars(new Locale(code).getDisplayLanguage(
                        new Locale(AppState.getLanguageManager().getShortName())));
            } catch (Throwable e) {
                return code;
            }
        }
        // Only the first character is passed through toUpperCaseChars. An empty name, or an empty
        // code that skipped the lookup, returns the code itself.
        if (name != null && name.length() != 0) {
            name = ImageUtils.toUpperCaseChars(name.substring(0, 1)) + name.substring(1);
        } else {
            name = code;
        }
        return name;
    }

    /**
     * Falls back to ContactLanguageCache's defaults while the cache has not been created.
     */
    public static List<ContactLanguageCache.Language> getLanguages() {
        List<ContactLanguageCache.Language> languages;
        ContactLanguageCache intl = cache;
        if (intl != null) {
            languages = intl.getLanguageSnapshot();
        } else {
            languages = ContactLanguageCache.getDefaultLanguages();
        }
        return languages;
    }

    public static String[] sortLanguages(String[] codes) {
        if (codes == null) {
            return null;
        }
        List<ContactLanguageCache.Language> languages;
        ContactLanguageCache intl = cache;
        if (intl != null) {
            languages = intl.getLanguageSnapshot();
        } else {
            languages = ContactLanguageCache.getDefaultLanguages();
        }
        // findSorted below needs the list ordered by the same code comparator that it is given.
        Collections.sort(languages, ContactLanguageCache.Language.byCodeComparator());
        ArrayList2 set = new ArrayList2();
        for (String code : codes) {
            // Empty codes are skipped and never reach the output.
            if (ImageUtils.isEmpty(code)) {
                continue;
            }
            ContactLanguageCache.Language language = (ContactLanguageCache.Language) ListUtils.findSorted(
                    ContactLanguageCache.Language.byCodeComparator(), languages,
                    new ContactLanguageCache.Language(code, null));
            if (language == null) {
                // Fall back to the base language of a regional code such as "en-US"
                int j = code.indexOf('-');
                // With no dash, or a dash at position 0, there is no base code to try, so the code
                // is dropped. "pt-BR" would be retried as "pt".
                if (j <= 0) {
                    continue;
                }
                code = code.substring(0, j);
                language = (ContactLanguageCache.Language) ListUtils.findSorted(
                        ContactLanguageCache.Language.byCodeComparator(), languages,
                        new ContactLanguageCache.Language(code, null));
            }
            if (language != null) {
                // The cache entry's own code is stored, so unknown codes are dropped and known
                // codes come out in the cache's spelling.
                set.add(language.getCode());
            }
        }
        // The list is sorted with the same case-insensitive order that removal uses. For example,
        // "en" and "en-US" both resolve to "en", and only one copy remains.
        set.sort(StringUtils.getIgnoreCaseOrder());
        ListUtils.removeDuplicates(StringUtils.getIgnoreCaseOrder(), set);
        // If no code is known, the result is an empty array rather than null.
        String[] res = new String[set.size()];
        for (int i = 0; i < set.size(); i++) {
            res[i] = (String) set.get(i);
        }
        return res;
    }

    private static ContactLanguageCache cache;
}
