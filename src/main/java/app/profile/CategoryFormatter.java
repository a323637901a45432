/*
 * Turns category codes into display names. It prefers names from a static ChannelCategoryCache
 * loaded for the current UI language and otherwise falls back to fixed localized keys. loadThenRun
 * hands the work to the UI thread, creates the cache lazily, and then either runs the callback at
 * once or starts a load. formatCategory and getCategories only read what the shared cache holds at
 * that moment.
 */
package app.profile;

import app.core2.AppState;
import app.core2.ImageUtils;
import app.language.TextFormatter;
import app.profile2.ChannelCategoryCache;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import com.seldezo.ui.ActivityActionRunnable;
import com.seldezo.ui.SeldezoBaseApplication;

public final class CategoryFormatter implements ValueFormatter {
    @Override
    public String format(String value) {
        return CategoryFormatter.formatCategory(value);
    }

    @Override
    public String getNotSetLabel() {
        return AppState.getLanguageManager().lookupString("profile_property_not_set");
    }

    public static void loadThenRun(Runnable beforeLoad, Runnable afterLoad) {
        SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
        // Thread ids are compared to detect a call from off the main looper's thread. Such a call
        // posts both runnables, wrapped in an ActivityActionRunnable, to the UI thread and returns
        // without touching the cache.
        if (application.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            application.runOnUiThread(
                new ActivityActionRunnable(beforeLoad, afterLoad,1), 0);
            return;
        }
        if (cache == null) {
            cache = new ChannelCategoryCache();
        }
        String language = AppState.getLanguageManager().getShortName();
        // If the cache is already loaded for the current short language name and is not due for
        // refresh, afterLoad runs synchronously. Otherwise beforeLoad runs first and afterLoad is
        // handed to loadCategories.
        if (cache.isLoadedFor(language) && !cache.needsRefresh()) {
            if (afterLoad != null) {
                afterLoad.run();
            }
        } else {
            if (beforeLoad != null) {
                beforeLoad.run();
            }
            cache.loadCategories(language, SeldezoBaseApplication.getInstance(), afterLoad);
        }
    }

    /**
     * Returns null until loadThenRun has created the cache.
     */
    public static SortedObjectList getCategories() {
        SortedObjectList temp = null;
        ChannelCategoryCache intl = cache;
        if (intl != null) {
            temp = intl.getCategories();
        }
        return temp;
    }

    public static String formatCategory(String category) {
        if (category == null) {
            return null;
        }
        SortedObjectList files = null;
        if (cache != null) {
            String loaded = cache.getLoadedQuery();
            // A null loaded query is compared as an empty string. Categories loaded for a language
            // other than the current one are skipped, and the fixed keys below are used instead.
            if ((loaded == null ? "" : loaded).equalsIgnoreCase(
                    AppState.getLanguageManager().getShortName())) {
                files = cache.getCategories();
            }
        }
        if (files != null) {
            // The size check and each get are done while holding the list's own monitor.
            synchronized (files) {
                for (int i = 0; i < files.size(); i++) {
                    ChannelCategoryCache.Category language = (ChannelCategoryCache.Category) files.get(
                            i);
                    // The first entry that matches the code decides. If its display name is empty,
                    // the scan stops and the fixed keys below are tried; later entries are not
                    // searched.
                    if (language.matchesCode(category)) {
                        String result = language.getDisplayName();
                        if (!ImageUtils.isEmpty(result)) {
                            return result;
                        }
                        break;
                    }
                }
            }
        }
        TextFormatter i = AppState.getLanguageManager();
        // Built-in codes map to profile_category_ keys. For example, "sports" returns the
        // localized text for profile_category_sports.
        if (StringUtils.compareCharSequences(category, "news") == 0) {
            return i.lookupString("profile_category_news");
        } else if (StringUtils.compareCharSequences(category, "politics") == 0) {
            return i.lookupString("profile_category_politics");
        } else if (StringUtils.compareCharSequences(category, "sports") == 0) {
            return i.lookupString("profile_category_sports");
        } else if (StringUtils.compareCharSequences(category, "humor") == 0) {
            return i.lookupString("profile_category_humor");
        } else if (StringUtils.compareCharSequences(category, "local") == 0) {
            return i.lookupString("profile_category_local");
        } else if (StringUtils.compareCharSequences(category, "religion") == 0) {
            return i.lookupString("profile_category_religion");
        } else if (StringUtils.compareCharSequences(category, "technology") == 0) {
            return i.lookupString("profile_category_technology");
        } else if (StringUtils.compareCharSequences(category, "health") == 0) {
            return i.lookupString("profile_category_health");
        } else if (StringUtils.compareCharSequences(category, "dating") == 0) {
            return i.lookupString("profile_category_dating");
        } else if (StringUtils.compareCharSequences(category, "cars") == 0) {
            return i.lookupString("profile_category_cars");
        } else if (StringUtils.compareCharSequences(category, "marketplace") == 0) {
            return i.lookupString("profile_category_marketplace");
        }
        // A code with no cached or built-in name is returned unchanged, so "gaming" stays
        // "gaming".
        return category;
    }

    /**
     * Shared by every static method here and created only inside loadThenRun.
     */
    private static ChannelCategoryCache cache;
}
