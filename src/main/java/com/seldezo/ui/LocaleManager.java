/*
 * Holds the app's UI strings for one language and formats times, sizes, errors, statuses and
 * notices from them. loadLocales scans the "lng" asset folder and parses each file's header with
 * parseLocale and readLocaleHeader. That fills two lists: the sorted alias table `entries`, which
 * maps language tags to file names, and the `locales` list shown to the user. reloadCurrentLocale
 * then picks a file from the "language" config value, or from the device locale tag, and parses it
 * into `strings`. Every format method reads text through lookupString. `entries`, `language` and
 * `strings` change under this object's monitor, and `locales` under its own.
 */
package com.seldezo.ui;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.core.BaseComparator;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ArrayList2;
import app.core2.DeviceInfo2;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import app.core2.TrackingUrls;
import app.chat.NetworkConfig;
import app.ui.AccountSettings;
import app.ui.AppGlobals;
import app.statebroadcast.ConnectionState;
import app.util2.StringUtils;
import app.language.DisplayItem;
import app.language.LocaleListener;
import app.language.TextFormatter;

public final class LocaleManager implements TextFormatter {
    /**
     * LocaleEntry items sorted by LocaleEntry.getNameComparator, one per accepted language file;
     * read and replaced only while holding this list's own monitor.
     */
    private final ArrayList2 locales = new ArrayList2();

    /**
     * LocaleAlias items kept in LocaleAlias comparator order, mapping language tags to asset file
     * names; rebuilt by loadLocales while holding this object's monitor.
     */
    private final ArrayList2 entries = new ArrayList2();

    /**
     * Asset file name of the loaded string table, or "" when none is chosen; reloadCurrentLocale
     * compares it with the newly resolved name to skip reloading.
     */
    @NonNull
    private String language = "";

    /**
     * Parsed string table; null until the first load and while a reload is in progress, and an
     * empty object when the file could not be read or parsed.
     */
    @Nullable
    private JSONObject strings;

    /**
     * Told when the locale list is rebuilt and when a different string table is loaded; null means
     * nobody is told.
     */
    @Nullable
    private final LocaleListener listener;

    /**
     * Nothing is loaded here, so until clearCache or loadLocales runs, lookupString returns each
     * key unchanged.
     */
    public LocaleManager(@Nullable LocaleListener listener) {
        this.listener = listener;
    }

    /**
     * Inserts an alias into entries and keeps the list sorted by the LocaleAlias comparator. The
     * index from findIndex serves both as the match test and as the insert position. An empty
     * alias, or one equal to an existing entry (same language and region, ignoring case), is
     * rejected with false. The first file to claim an alias keeps it.
     */
    private boolean addLocaleAlias(String alias, String fileName) {
        // Such an alias would parse to empty language and region codes, so it is turned away
        // before any lookup.
        if (ImageUtils.isEmpty(alias)) {
            return false;
        }
        BaseComparator comparator = LocaleAlias.getComparator();
        int i = entries.findIndex(comparator, alias);
        // The position is read only after range checks, so an index outside the list counts as no
        // match and only an equal entry there causes rejection.
        if (i >= 0 && i < entries.size() && comparator.compare(entries.get(i), alias) == 0) {
            return false;
        }
        entries.insertAt(new LocaleAlias(alias, fileName), i);
        return true;
    }

    /**
     * Picks a string table file and loads it, then tells the listener. An explicit "language"
     * setting is used as the asset file name as it stands, with no alias lookup. Without one, the
     * device tag is resolved through `entries`: exact tag first, then its first two letters, then
     * "en". If none of these match, language becomes "" and strings an empty object. Calling it
     * again with an unchanged result returns early and does not notify the listener.
     */
    private void reloadCurrentLocale() {
        // The config is read before taking the monitor; only the resolution and load that follow
        // are guarded.
        String localeSetting = AppState.getConfig().getString("language");
        synchronized (this) {
            JSONObject json;
            if (ImageUtils.isEmpty(localeSetting)) {
                // No explicit setting: pick the device locale, then its language, then English
                localeSetting = DeviceInfo2.getLocaleTag();
                if (localeSetting == null) {
                    localeSetting = "";
                }
                BaseComparator comparator = LocaleAlias.getComparator();
                // Alias comparison ignores case and the separator character, so a device tag
                // "pt_BR" matches a stored alias "pt-br".
                int i = entries.findIndex(comparator, localeSetting);
                LocaleAlias outEntry = (i < 0 || i >= entries.size() || comparator.compare(entries.get(i), localeSetting) != 0) ? null : (LocaleAlias) entries.get(i);
                // Example: device tag "pt-BR" with only a "pt" alias present misses here, then
                // matches on "pt". A tag of two characters or fewer skips this step.
                if (outEntry == null && localeSetting.length() > 2) {
                    String language = localeSetting.substring(0, 2);
                    int i_ = entries.findIndex(comparator, language);
                    if (i_ >= 0 && i_ < entries.size() && comparator.compare(entries.get(i_), language) == 0) {
                        outEntry = (LocaleAlias) entries.get(i_);
                        localeSetting = language;
                    }
                }
                // The "en" alias is tried only when the tag is not "en" itself, because that exact
                // lookup has already failed.
                if (outEntry == null && !localeSetting.equalsIgnoreCase("en")) {
                    int i_ = entries.findIndex(comparator, "en");
                    if (i_ >= 0 && i_ < entries.size() && comparator.compare(entries.get(i_), "en") == 0) {
                        outEntry = (LocaleAlias) entries.get(i_);
                    }
                }
                // The alias's target, the asset file name, replaces the tag, so `language` ends up
                // holding a file name and never the device tag.
                if (outEntry != null) {
                    localeSetting = outEntry.getTarget();
                } else {
                    localeSetting = "";
                }
            }
            // Resolving to the already loaded file returns here, still inside the lock, so the
            // listener is not called.
            if (language.equals(localeSetting)) {
                return;
            }
            // strings stays null while the file loads; lookupString on another thread sees no
            // table during that time and returns keys unchanged.
            json = null;
            strings = json;
            language = localeSetting;
            AppGlobals.getLogSink().info("(LNG) Loading locale " + localeSetting);
            if (localeSetting != null && localeSetting.length() > 0) {
                try {
                    // Any read or JSON error is swallowed, and json remains null.
                    String text = UiUtils.readAssetText("lng/" + localeSetting, 0);
                    if (text != null) {
                        json = new JSONObject(text);
                    }
                } catch (Throwable th) {
                }
            }
            strings = json;
            // An empty object keeps strings non-null after an attempt, so a missing file yields
            // keys as text rather than a null table.
            if (strings == null) {
                strings = new JSONObject();
            }
        }

        // The callback runs after this method's synchronized block. When loadLocales calls this
        // method, it still holds the same monitor, so the listener runs under the lock.
        if (this.listener != null) {
            this.listener.onLocaleChanged();
        }
    }

    @Override
    public final void clearCache() {
        // Rebuilds the locale list by handing loadLocales to TimerManager.runOperation under the
        // label "load locales" instead of calling it directly.
        TimerManager.getInstance().runOperation(() -> loadLocales(this), "load locales");
    }

    /**
     * Rebuilds `entries` and `locales` from the "lng" asset folder, notifies the listener, then
     * re-resolves the current language. The whole run holds the manager's monitor, the one
     * reloadCurrentLocale also takes, so the alias table cannot change while a locale is being
     * resolved.
     */
    public static void loadLocales(LocaleManager locmgr) {
        synchronized (locmgr) {
            String[] locales;
            // Cleared before listing, so a failed or empty listing below leaves no aliases while
            // `locales` keeps its previous contents.
            locmgr.entries.clear();
            Context context = AppGlobals.getAppContext();
            try {
                locales = context.getAssets().list("lng");
            } catch (Throwable ex) {
                AppGlobals.getLogSink().error("(LNG) Failed to read list of locales", ex);
                return;
            }
            if (locales == null || locales.length < 1) {
                AppGlobals.getLogSink().warn("(LNG) Failed to read list of locales (empty folder)");
                return;
            }
            ArrayList2 buffer = new ArrayList2();
            for (int i = 0; i < locales.length; i++) {
                // Besides building the returned entry, parseLocale inserts the file's aliases into
                // `entries`.
                LocaleEntry locale = locmgr.parseLocale(locales[i]);
                if (locale != null) {
                    buffer.add(locale);
                }
            }
            // The comparator compares getDisplayText(), which is the file name, so the list ends
            // up ordered by file name rather than by language name.
            buffer.sort(LocaleEntry.getNameComparator());
            // The finished buffer replaces the list in one step under its monitor, so getUnits
            // copies either the old list or the new one, never a partial one.
            synchronized (locmgr.locales) {
                locmgr.locales.clear();
                locmgr.locales.addAll(buffer);
            }
            if (locmgr.listener != null) {
                locmgr.listener.onLocalesLoaded();
            }
            // The monitor is re-entrant, so this nested call gets the lock held here; it picks a
            // file again now that the alias table is new.
            locmgr.reloadCurrentLocale();
        }
    }

    // Parses only the beginning of a locale file, up to the end of the language_id entry
    private static JSONObject readLocaleHeader(String basename) {
        if (basename != null && basename.length() > 0) {
            try {
                String text = UiUtils.readAssetText("lng/" + basename, 100);
                if (text != null) {
                    // A match at index 0 is refused; a JSON object starts with "{", so the key
                    // cannot sit there.
                    int start = text.indexOf("language_id");
                    if (start > 0) {
                        // 12 is the length of "language_id" (11) plus the closing quote after it.
                        int from = start + 12;
                        // 10 is the newline character, so the language_id value must fit on the
                        // line where the key starts.
                        int end = text.indexOf(10, from);
                        if (end > from) {
                            end--;
                            // Walks back from the end of that line to the last '"' or ']'. The
                            // text cut there ends with the language_id value, and adding "}"
                            // closes the object, e.g. `{"language": "Deutsch", "language_id":
                            // ["de", "de-at"]` + "}".
                            while (end > start) {
                                char ch = text.charAt(end);
                                if (ch == '\"' || ch == ']') {
                                    return new JSONObject(text.substring(0, end + 1) + "}");
                                }
                                end--;
                            }
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Checks that an asset file name looks like a language tag, reads its header, and registers
     * its aliases in `entries`. Returns a LocaleEntry holding the header's "language" value as
     * name and the file name as code. Returns null for a name of the wrong shape, a missing or
     * empty "language", an unreadable header or any exception. Aliases inserted before an
     * exception stay in `entries`.
     */
    private LocaleEntry parseLocale(String localeTag) {
        if (ImageUtils.isEmpty(localeTag)) {
            return null;
        }
        // Normalises only for the shape test and fallback alias: "pt_BR" becomes "pt-br". The
        // original name is still used to read the asset and as the entry's code.
        String name = ImageUtils.toLowerCaseChars(localeTag.trim()).replace('_', '-');
        boolean added = false;
        try {
            boolean isLocale = false;
            if (name != null) {
                // Accepted shapes: exactly two letters, or 4 to 7 characters with '-' at index 2
                // and letters a-z elsewhere. "en", "pt-br" and "zh-hant" pass; "eng" fails on
                // length, and "es-419" fails on digits.
                if (name.length() == 2 || (name.length() > 3 && name.length() < 8 && name.charAt(2) == '-')) {
                    isLocale = true;
                    for (int i = 0; i < name.length(); i++) {
                        char ch = name.charAt(i);
                        if (i != 2 && (ch < 'a' || ch > 'z')) {
                            isLocale = false;
                            break;
                        }
                    }
                }
            }
            if (isLocale) {
                JSONObject header = readLocaleHeader(localeTag);
                if (header != null) {
                    String value = header.optString("language");
                    Object identifier = header.opt("language_id");
                    // Without a non-empty "language" value the file is skipped entirely, even if
                    // its aliases are valid.
                    if (!ImageUtils.isEmpty(value)) {
                        if (identifier != null) {
                            if (identifier instanceof String) {
                                // A single string alias is trimmed first; aliases from an array
                                // are passed untrimmed, and added is true if any one was accepted.
                                added = addLocaleAlias(((String) identifier).trim(), localeTag);
                            } else if (identifier instanceof JSONArray) {
                                JSONArray aliases = (JSONArray) identifier;
                                for (int i = 0; i < aliases.length(); i++) {
                                    String alias = aliases.optString(i);
                                    added |= addLocaleAlias(alias, localeTag);
                                }
                            }
                        }
                        // Reached when language_id is missing, of another type, or all its aliases
                        // were empty or already taken; the normalised file name then becomes the
                        // only alias.
                        if (!added) {
                            addLocaleAlias(name, localeTag);
                        }
                        return new LocaleEntry(value, localeTag);
                    }
                }
            }
        } catch (Throwable th) {
            AppGlobals.getLogSink().error("(LNG) Failed to add locale " + name, th);
        }
        return null;
    }

    /**
     * Returns the table's text for key, or the key itself when there is no table, no such key or
     * an empty value. Each "%appname%" in the text is replaced by AppGlobals.getAppName(). Reads
     * no lock, so it may run while a reload is in progress.
     */
    @NonNull
    @Override
    public final String lookupString(@NonNull String key) {
        // Reading the field once keeps the whole lookup on one table even if a reload replaces it
        // meanwhile.
        JSONObject json = strings;
        String str = "";
        if (json != null) {
            str = json.optString(key, str);
        }
        if (str.isEmpty()) {
            return key;
        }
        // 9 is the length of "%appname%". Each pass replaces the first match and searches again
        // from the start, until none is left.
        while (true) {
            int start = str.indexOf("%appname%");
            if (start < 0) {
                break;
            }
            str = str.substring(0, start) + AppGlobals.getAppName() + str.substring(start + 9);
        }
        return str;
    }

    /**
     * Looks up resource and fills %user%, %moderator% and %channel%, in that order. A null user or
     * moderator becomes an empty string; channel is passed through unchanged.
     */
    private String substitutePlaceholders(String resource, String channel, String moderator, String user) {
        String output = lookupString(resource);
        String userName = user != null ? user : "";
        String moderatorName = moderator != null ? moderator : "";
        output = StringUtils.replaceAll(output, "%user%", userName);
        output = StringUtils.replaceAll(output, "%moderator%", moderatorName);
        return StringUtils.replaceAll(output, "%channel%", channel);
    }

    @NonNull
    @Override
    public final String getString(@NonNull String key) {
        return lookupString(key);
    }

    /**
     * Returns the loaded asset file name, which comes from an alias target or the raw config
     * value, or "" when none is loaded.
     */
    @Override
    public final String getShortName() {
        return language;
    }

    /**
     * Same scheduling as clearCache, but runs only the locale resolution and load, leaving the
     * alias table and locale list as they are.
     */
    @Override
    public final void reloadLocaleAsync() {
        TimerManager.getInstance().runOperation(this::reloadCurrentLocale, "load locale");
    }

    /**
     * Turns a span in milliseconds into at most topParts units, from days down to seconds. Each
     * unit is a number directly followed by its looked-up word, so translations carry any spacing,
     * and units are joined with a no-break space (char 160). Days of 2 or more suppress every
     * smaller unit. A span with no shown unit becomes time_now. With append, " " plus time_ago is
     * added, except after time_now. Negative input yields time_now.
     */
    @NonNull
    @Override
    public final String formatRelativeTime(long milliseconds, int topParts, boolean append, boolean showSeconds, boolean roundHours) {
        // Whole seconds from here on, truncating any remainder; e.g. 90061000 ms is 90061 s,
        // giving 1 day, 1 hour, 1 minute, 1 second.
        milliseconds /= 1000;
        long days = ((milliseconds / 24) / 3600);
        milliseconds -= ((24 * days) * 3600);
        long hours = milliseconds / 3600;
        milliseconds -= hours * 3600;
        long minutes = milliseconds / 60;
        long seconds = milliseconds - (minutes * 60);
        // Rounds the hour count up from 30 minutes. Minutes are not cleared here, but the minutes
        // step below is skipped whenever roundHours is set.
        if (roundHours && minutes >= 30) {
            hours++;
        }
        StringBuilder buffer = new StringBuilder();
        int parts = 0;
        if (days > 0) {
            parts++;
            buffer.append(days);
            if (days == 1) {
                buffer.append(lookupString("time_day"));
            } else {
                buffer.append(lookupString("time_days"));
            }
        }
        boolean showNow = false;
        // Example with topParts 2: for 1 day 1 h 1 min 1 s, the day counts as part 1 and the hour
        // is appended. The counter then passes topParts, so minutes and seconds are dropped.
        if (days < 2 && parts < topParts) {
            if (hours > 0) {
                if (buffer.length() > 0) {
                    buffer.append((char) 160);
                }
                buffer.append(hours);
                if (hours == 1) {
                    buffer.append(lookupString("time_hour"));
                } else {
                    buffer.append(lookupString("time_hours"));
                }
            }
            // Increments whenever the buffer holds anything, even if no hour was added. With days
            // 1 and hours 0, parts still reaches 2, so no minutes follow the day.
            if (buffer.length() > 0) {
                parts++;
            }
            // roundHours turns minutes off completely, so that output shows at most days and a
            // rounded hour count.
            if (parts < topParts && !roundHours && minutes > 0) {
                if (buffer.length() > 0) {
                    buffer.append((char) 160);
                }
                buffer.append(minutes);
                if (minutes == 1) {
                    buffer.append(lookupString("time_minute"));
                } else {
                    buffer.append(lookupString("time_minutes"));
                }
            }
            if (buffer.length() > 0) {
                parts++;
            }
            // An empty buffer always enters, to print seconds or time_now. Otherwise seconds are
            // added only while under topParts, and when showSeconds is true only if they are
            // non-zero. With showSeconds false, "0" plus time_seconds is appended. Example: 45000
            // ms gives "45" plus time_seconds.
            if (buffer.length() == 0 || (parts < topParts && (!showSeconds || seconds > 0))) {
                if (buffer.length() != 0 || seconds > 0) {
                    if (buffer.length() > 0) {
                        buffer.append((char) 160);
                    }
                    buffer.append(seconds);
                    if (seconds == 1) {
                        buffer.append(lookupString("time_second"));
                    } else {
                        buffer.append(lookupString("time_seconds"));
                    }
                } else {
                    buffer.append(lookupString("time_now"));
                    showNow = true;
                }
            }
        }
        // append stays true only when requested and the text is not time_now; "now ago" is never
        // produced.
        if (!append || showNow) {
            append = false;
        } else {
            append = true;
        }
        if (buffer.length() > 0 && append) {
            buffer.append(" ");
            buffer.append(lookupString("time_ago"));
        }
        return buffer.toString();
    }

    /**
     * One unit followed by time_ago; e.g. 3 h 20 min gives the hours alone, since minutes exceed
     * topParts 1.
     */
    @NonNull
    @Override
    public final String formatTimestamp(long milliseconds) {
        return formatRelativeTime(milliseconds, 1, true, true, false);
    }

    /**
     * Fills the %time% slot of the time_left string with a two-unit span, without time_ago.
     */
    @NonNull
    @Override
    public final String formatDate(long milliseconds) {
        String result = lookupString("time_left");
        return result.replace("%time%", formatRelativeTime(milliseconds, 2, false, true, false));
    }

    /**
     * Two units followed by time_ago, with hour rounding when roundHours is set; under 2 days with
     * rounding, this means days and hours only.
     */
    @NonNull
    @Override
    public final String formatFuzzyTime(long milliseconds, boolean roundHours) {
        return formatRelativeTime(milliseconds, 2, true, true, roundHours);
    }

    /**
     * Groups digits with NumberFormat.getInstance(), which follows the default system locale
     * rather than the loaded language.
     */
    @NonNull
    @Override
    public final String formatClock(long milliseconds) {
        return NumberFormat.getInstance().format(milliseconds) + "\u00a0" + lookupString("milliseconds");
    }

    /**
     * Shows milliseconds as seconds with the default system locale's number format, a no-break
     * space and a singular or plural word.
     */
    @NonNull
    @Override
    public final String formatDuration(long milliseconds) {
        StringBuilder buffer = new StringBuilder();
        NumberFormat format = NumberFormat.getInstance();
        // One decimal place below 10 seconds and none from there up: 2500 gives "2.5", 12345 gives
        // "12".
        format.setMaximumFractionDigits(milliseconds < 10000 ? 1 : 0);
        format.setMinimumFractionDigits(0);
        double value = ((double) milliseconds) / 1000;
        // Singular only when value times 10 truncates to exactly 10, which is inputs from 1000 to
        // 1099 ms; every other value, zero included, uses the plural word.
        boolean plural = ((int) (value * 10)) != 10;
        buffer.append(format.format(value));
        buffer.append((char) 160);
        buffer.append(lookupString(plural ? "seconds_long_plural" : "seconds_long_singular"));
        return buffer.toString();
    }

    /**
     * The caller's format string is applied to count with a Locale made from the current
     * `language` value. Unlike formatDuration, singular applies only when count is exactly 1.
     */
    @NonNull
    @Override
    public final String formatSeconds(int count, @NonNull String format) {
        StringBuilder result = new StringBuilder();
        boolean plural = count != 1;
        new Formatter(result, new Locale(language)).format(format, count);
        result.append((char) 160);
        result.append(lookupString(plural ? "seconds_long_plural" : "seconds_long_singular"));
        return result.toString();
    }

    @NonNull
    @Override
    public final String formatFileSize(long bytes, int decimals) {
        double value;
        String formatName;
        // Binary thresholds: 1073741824 is 1024^3, 1048576 is 1024^2. Example: 1536 bytes with
        // decimals 1 is 1.5 followed by size_kb. Zero and negative counts fall through to
        // size_byte.
        if (bytes >= 1073741824) {
            value = ((double) bytes) / 1024.0d;
            value /= 1024.0d;
            value /= 1024.0d;
            formatName = lookupString("size_gb");
        } else if (bytes >= 1048576) {
            value = ((double) bytes) / 1024.0d;
            value /= 1024.0d;
            formatName = lookupString("size_mb");
        } else if (bytes >= 1024) {
            value = ((double) bytes) / 1024.0d;
            formatName = lookupString("size_kb");
        } else {
            value = (double) bytes;
            formatName = lookupString("size_byte");
        }
        // Minimum and maximum are both set to decimals, so the count of fraction digits is fixed,
        // trailing zeros included, e.g. "2.00".
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(value) + " " + formatName;
    }

    /**
     * Reads the error as a bit set and reports only the first bit found, in the order 2, 1, 4, 8,
     * 16; e.g. 5 (bits 1 and 4) gives the too-short message. Returns "" rather than null when none
     * of these bits is set.
     */
    @Nullable
    @Override
    public final String formatPasswordResult(int passwordError, @Nullable AccountSettings settings) {
        String output = "";
        if ((passwordError & 2) != 0) {
            return lookupString("error_password_too_long").replace("%value%", String.valueOf(255));
        } else if ((passwordError & 1) != 0) {
            if (settings == null) {
                settings = AppGlobals.getActiveConfig();
            }
            // When settings is null, the active config is used; %value% is filled from its
            // getVersion().
            return lookupString("error_password_too_short").replace("%value%", String.valueOf(settings.getVersion()));
        } else if ((passwordError & 4) != 0) {
            return lookupString("error_password_missing_non_alpha");
        } else {
            if ((passwordError & 8) != 0) {
                return lookupString("error_password_missing_number");
            }
            if ((passwordError & 16) != 0) {
                return lookupString("error_password_missing_upper_lower");
            }
            return output;
        }
    }

    @Nullable
    @Override
    public final CharSequence formatError(int errorCode, @Nullable AccountSettings settings) {
        // Negative codes give null; every non-negative code gives some text.
        if (errorCode < 0) {
            return null;
        }
        // Resolved before the switch, even for codes whose case never reads it.
        if (settings == null) {
            settings = AppGlobals.getActiveConfig();
        }
        // Codes with no case, such as 4 to 6, 15 or 22, fall to default and get error_unknown.
        // Cases that call Clickify.makeLink pass it the message, a second string and a built URL.
        switch (errorCode) {
            case 0:
                String text = lookupString("error_sign_in_unavailable");
                String buttonText = lookupString("menu_open_browser");
                return Clickify.makeLink(text, buttonText, NetworkConfig.buildCheckUrl());
            case 1:
            case 2:
                return lookupString("error_invalid_credentials");
            case 3:
                return lookupString("error_duplicate_username");
            case 7:
            case 8:
                return Clickify.makeLink(lookupString("error_sign_in_error"), lookupString("menu_open_browser"), NetworkConfig.buildCheckUrl());
            case 9:
            case 10:
            case 11:
                return lookupString("error_supernode_unavailable");
            case 12:
                return lookupString("error_kicked");
            case 13:
                // The base URL from settings is passed twice: once as is, and once through
                // buildUtmUrl with the "error_update" tag.
                String url = settings.getBaseUrl();
                return Clickify.makeLink(lookupString("error_update"), url, TrackingUrls.instance.buildUtmUrl(url, "error_update", ""));
            case 14:
                return lookupString("create_channel_duplicate");
            case 16:
                return lookupString("error_sign_in_busy");
            case 17:
                return lookupString("error_no_connection");
            case 18:
                return lookupString("error_license_problem");
            case 19:
                return lookupString("error_license_expired");
            case 20:
                return lookupString("error_network_deleted");
            case 21:
                return lookupString("error_network_suspended");
            case 23:
                return lookupString("error_account_creation_exceeded");
            case 24:
                return lookupString("error_invalid_username_character");
            case 25:
                return lookupString("error_daily_account_creation_exceeded");
            case 26:
                return lookupString("error_short_username");
            case 28:
                return lookupString("error_empty_username");
            case 29:
                return lookupString("error_empty_password");
            case 30:
                return lookupString("error_empty_network");
            case 31:
                return lookupString("error_invalid_network");
            case 32:
                String url_terms_of_service = "https://service.example/tos.htm";
                return Clickify.makeLink(lookupString("error_banned"), lookupString("profile_tos"), TrackingUrls.instance.buildUtmUrl(url_terms_of_service, "error_banned", ""));
            case 33:
                String url_forgot_password = settings.getPhoneNumber();
                return Clickify.makeLink(lookupString("error_brute_force"), lookupString("login_forgot_password"), TrackingUrls.instance.buildUtmUrl(url_forgot_password, "error_brute_force", ""));
            case 34:
                return Clickify.makeLink(lookupString("error_sign_in_hotspot_auth"), lookupString("menu_open_browser"), NetworkConfig.buildCheckUrl());
            case 35:
                return lookupString("error_tls_error");
            case 37:
                return lookupString("error_invalid_email");
            case 39:
                return lookupString("error_bad_connection");
            case 40:
                return lookupString("create_channel_no_verified_phone");
            case 42:
                return lookupString("error_device_id_mismatch");
            case 43:
                return lookupString("error_invalid_channel_name_or_description_character");
            case 44:
                return lookupString("error_full_name_not_provided");
            case 45:
                return lookupString("emergency_button_click_toast");
            case 46:
                return lookupString("error_photo_not_provided");
            case 47:
                return lookupString("2fa_code_needed");
            case 48:
                return lookupString("2fa_code_invalid");
            case 49:
                return lookupString("inactive_account");
            case 50:
                return lookupString("error_revoked_token");
            default:
                return lookupString("error_unknown");
        }
    }

    /**
     * Type 0 checks, in order: authorization, certification, gag, mute and connection; the first
     * that fails names the status. Only then is the presence code mapped, with unknown codes shown
     * as offline. Types 1, 3 and 4 share a channel mapping where only 2 and 6 are distinct. Any
     * other type, 2 included, returns null.
     */
    @Nullable
    @Override
    public final String formatContactStatus(int type, int status, boolean isAuthorized, boolean isConnected, boolean isCertified, boolean isMuted, boolean isGagged) {
        switch (type) {
            case 0:
                if (!isAuthorized) {
                    return lookupString("status_awaiting_authorization");
                }
                if (!isCertified) {
                    return lookupString("status_untrusted");
                }
                if (isGagged) {
                    return lookupString("status_gagged");
                }
                if (isMuted) {
                    return lookupString("status_muted");
                }
                if (!isConnected) {
                    return lookupString("status_not_in_contacts");
                }
                switch (status) {
                    case 1:
                        return lookupString("status_standby");
                    case 2:
                        return lookupString("status_available");
                    case 3:
                        return lookupString("status_busy");
                    case 4:
                        return lookupString("status_away");
                    case 5:
                        return lookupString("status_headphones");
                    default:
                        return lookupString("status_offline");
                }
            case 1:
            case 3:
            case 4:
                if (!isConnected) {
                    return lookupString("status_not_in_contacts");
                }
                switch (status) {
                    case 2:
                        return lookupString("status_channel_online");
                    case 6:
                        return lookupString("status_channel_connecting");
                    default:
                        return lookupString("status_channel_disconnected");
                }
            default:
                return null;
        }
    }

    /**
     * Maps a notice code to text, substituting the channel's display name. Where a moderator may
     * be absent, a "_no_mod" string is chosen when it is empty. Where a duration applies, a
     * positive value selects a "_duration" or "_remaining" string whose %time% holds a two-unit
     * span without time_ago. Unknown codes return "".
     */
    @Nullable
    @Override
    public final String formatToast(int code, @Nullable Contact channel, @Nullable String user, @Nullable String moderator, long duration) {
        // Computed once for every code, including codes whose text has no placeholder.
        String n = ContactTileBinder.getDisplayNameOrEmpty(channel);
        switch (code) {
            case 1:
                return lookupString("toast_direct_communication_prohibited");
            case 2:
                return lookupString("toast_auto_busy_on");
            case 3:
                return lookupString("toast_auto_busy_off");
            case 4:
                // Codes 4 and 5 pass the channel name in the user slot, so it fills %user% and
                // %channel% is left empty.
                return substitutePlaceholders("toast_call_alert_failed", null, null, n);
            case 5:
                return substitutePlaceholders("toast_send_image_failed", null, null, n);
            case 6:
                return StringUtils.replaceAll(lookupString("toast_channel_busy"), "%channel%", n);
            case 7:
                return StringUtils.replaceAll(lookupString("toast_channel_full"), "%channel%", n);
            case 8:
                return StringUtils.replaceAll(lookupString("toast_channel_speeding"), "%channel%", n);
            case 9:
                return StringUtils.replaceAll(lookupString("toast_channel_readonly"), "%channel%", n);
            case 10:
                return StringUtils.replaceAll(StringUtils.replaceAll(lookupString("toast_channel_penalty"), "%channel%", n), "%remaining%", formatRelativeTime(duration, 2, false, true, false));
            case 11:
                return StringUtils.replaceAll(lookupString("toast_channel_no_recipient"), "%channel%", n);
            case 12:
                return StringUtils.replaceAll(lookupString("toast_channel_no_host"), "%channel%", n);
            case 13:
                return StringUtils.replaceAll(lookupString("toast_channel_empty"), "%channel%", n);
            case 14:
                return StringUtils.replaceAll(lookupString("toast_channel_closed"), "%channel%", n);
            case 15:
                return StringUtils.replaceAll(lookupString("toast_channel_empty_messages"), "%channel%", n);
            case 16:
                // %time% is replaced after substitutePlaceholders has filled the name slots, so
                // both kinds of placeholder can appear in one string.
                if (duration > 0) {
                    return StringUtils.replaceAll(substitutePlaceholders("toast_channel_blocked_duration", n, moderator, null), "%time%", formatRelativeTime(duration, 2, false, true, false));
                }
                return substitutePlaceholders("toast_channel_blocked", n, moderator, null);
            case 17:
                if (duration > 0) {
                    if (ImageUtils.isEmpty(moderator)) {
                        return StringUtils.replaceAll(substitutePlaceholders("toast_channel_blocked_user_duration_no_mod", n, moderator, user), "%time%", formatRelativeTime(duration, 2, false, true, false));
                    }
                    return StringUtils.replaceAll(substitutePlaceholders("toast_channel_blocked_user_duration", n, moderator, user), "%time%", formatRelativeTime(duration, 2, false, true, false));
                } else if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_blocked_user_no_mod", n, moderator, user);
                } else {
                    return substitutePlaceholders("toast_channel_blocked_user", n, moderator, user);
                }
            case 18:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_unblocked_user_no_mod", n, moderator, user);
                }
                return substitutePlaceholders("toast_channel_unblocked_user", n, moderator, user);
            case 19:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_add_mod", n, moderator, null);
                }
                return substitutePlaceholders("toast_channel_add_mod_by", n, moderator, null);
            case 20:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_add_mod_user", n, moderator, user);
                }
                return substitutePlaceholders("toast_channel_add_mod_user_by", n, moderator, user);
            case 21:
                return substitutePlaceholders("toast_channel_rem_mod", n, moderator, null);
            case 22:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_rem_mod_user", n, moderator, user);
                }
                return substitutePlaceholders("toast_channel_rem_mod_user_by", n, moderator, user);
            case 23:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_add_admin", n, moderator, null);
                }
                return substitutePlaceholders("toast_channel_add_admin_by", n, moderator, null);
            case 24:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_add_admin_user", n, moderator, user);
                }
                return substitutePlaceholders("toast_channel_add_admin_user_by", n, moderator, user);
            case 25:
                return substitutePlaceholders("toast_channel_rem_admin", n, moderator, null);
            case 26:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_rem_admin_user", n, moderator, user);
                }
                return substitutePlaceholders("toast_channel_rem_admin_user_by", n, moderator, user);
            case 27:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_add_trust_no_mod", n, moderator, null);
                }
                return substitutePlaceholders("toast_channel_add_trust", n, moderator, null);
            case 28:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_add_trust_user_no_mod", n, moderator, user);
                }
                return substitutePlaceholders("toast_channel_add_trust_user", n, moderator, user);
            case 29:
                return substitutePlaceholders("toast_channel_rem_trust_no_mod", n, moderator, null);
            case 30:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_rem_trust_user_no_mod", n, moderator, user);
                }
                return substitutePlaceholders("toast_channel_rem_trust_user", n, moderator, user);
            case 31:
                if (duration > 0) {
                    return StringUtils.replaceAll(substitutePlaceholders("toast_channel_gagged_duration", n, moderator, null), "%time%", formatRelativeTime(duration, 2, false, true, false));
                }
                return substitutePlaceholders("toast_channel_gagged", n, moderator, null);
            case 32:
                if (duration > 0) {
                    if (ImageUtils.isEmpty(moderator)) {
                        return StringUtils.replaceAll(substitutePlaceholders("toast_channel_gagged_user_duration_no_mod", n, moderator, user), "%time%", formatRelativeTime(duration, 2, false, true, false));
                    }
                    return StringUtils.replaceAll(substitutePlaceholders("toast_channel_gagged_user_duration", n, moderator, user), "%time%", formatRelativeTime(duration, 2, false, true, false));
                } else if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_gagged_user_no_mod", n, moderator, user);
                } else {
                    return substitutePlaceholders("toast_channel_gagged_user", n, moderator, user);
                }
            case 33:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_ungagged", n, moderator, null);
                }
                return substitutePlaceholders("toast_channel_ungagged_by", n, moderator, null);
            case 34:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_ungagged_user_no_mod", n, moderator, user);
                }
                return substitutePlaceholders("toast_channel_ungagged_user", n, moderator, user);
            case 35:
                return substitutePlaceholders("toast_channel_kicked", n, moderator, null);
            case 36:
                if (ImageUtils.isEmpty(moderator)) {
                    return substitutePlaceholders("toast_channel_kicked_user_no_mod", n, moderator, user);
                }
                return substitutePlaceholders("toast_channel_kicked_user", n, moderator, user);
            case 37:
                if (duration > 0) {
                    return StringUtils.replaceAll(StringUtils.replaceAll(lookupString("toast_channel_blocked_remaining"), "%channel%", n), "%time%", formatRelativeTime(duration, 2, false, true, false));
                }
                return StringUtils.replaceAll(lookupString("toast_channel_blocked"), "%channel%", n);
            case 38:
                if (duration > 0) {
                    return StringUtils.replaceAll(StringUtils.replaceAll(lookupString("toast_channel_gagged_remaining"), "%channel%", n), "%time%", formatRelativeTime(duration, 2, false, true, false));
                }
                return StringUtils.replaceAll(lookupString("toast_channel_gagged"), "%channel%", n);
            case 39:
                if (duration > 0) {
                    return StringUtils.replaceAll(StringUtils.replaceAll(lookupString("toast_channel_gagged_images_remaining"), "%channel%", n), "%time%", formatRelativeTime(duration, 2, false, true, false));
                }
                return StringUtils.replaceAll(lookupString("toast_channel_gagged_images"), "%channel%", n);
            case 40:
                return StringUtils.replaceAll(lookupString("toast_channel_no_moderator"), "%channel%", n);
            case 41:
                return StringUtils.replaceAll(lookupString("toast_channel_cant_talk"), "%channel%", n);
            case 42:
                return StringUtils.replaceAll(lookupString("toast_channel_readonly_images"), "%channel%", n);
            case 43:
                return StringUtils.replaceAll(lookupString("toast_channel_cant_send_images"), "%channel%", n);
            case 44:
                return substitutePlaceholders("overlay_toggle_only", n, moderator, null);
            case 45:
                // Here user goes to replaceAll directly, without the null-to-empty step that
                // substitutePlaceholders applies.
                return StringUtils.replaceAll(lookupString("toast_user_not_contact_user"), "%user%", user);
            case 46:
                return lookupString("2fa_code_sent");
            default:
                return "";
        }
    }

    /**
     * CONNECTED and DISCONNECTED have their own text; any other state uses the error text, each
     * with %name% filled.
     */
    @NonNull
    @Override
    public final String formatPresence(@NonNull ConnectionState state, @NonNull String name) {
        if (state == ConnectionState.CONNECTED) {
            return StringUtils.replaceAll(lookupString("toast_bt_ptt_connected"), "%name%", name);
        }
        if (state == ConnectionState.DISCONNECTED) {
            return StringUtils.replaceAll(lookupString("toast_bt_ptt_disconnected"), "%name%", name);
        }
        return StringUtils.replaceAll(lookupString("toast_bt_ptt_error"), "%name%", name);
    }

    /**
     * Maps only "admin" and "mute" to text and returns null for any other key; key must not be
     * null, as equals is called on it.
     */
    @Nullable
    @Override
    public final String getInitials(String key) {
        if (key.equals("admin")) {
            return lookupString("details_all_admins");
        }
        if (key.equals("mute")) {
            return lookupString("details_all_untrusted");
        }
        return null;
    }

    /**
     * Copies the list into a new array under the list's monitor, so changing the array leaves the
     * list alone and a concurrent rebuild is seen either whole or not at all.
     */
    @NonNull
    @Override
    public final DisplayItem[] getUnits() {
        synchronized (this.locales) {
            LocaleEntry[] result = new LocaleEntry[this.locales.size()];
            for (int i = 0; i < this.locales.size(); i++) {
                result[i] = (LocaleEntry) this.locales.get(i);
            }
            return result;
        }
    }

    /**
     * One selectable language: name is the header's "language" value, and code is its asset file
     * name. getDisplayText returns the code, while getName and toString return the name.
     */
    private static final class LocaleEntry implements DisplayItem {
        private static BaseComparator nameComparator;
        @NonNull
        private final String name;
        @NonNull
        private final String code;

        public LocaleEntry(@NonNull String name, @NonNull String code) {
            this.name = name;
            this.code = code;
        }

        /**
         * Created on first use and then reused. Either argument may be a String or a LocaleEntry,
         * whose getDisplayText() (the file name) is compared. Nulls and other types compare as "".
         */
        public static BaseComparator getNameComparator() {
            if (nameComparator != null) {
                return nameComparator;
            }
            nameComparator = new BaseComparator() {
                @Override
                public int compare(Object entry1, Object entry2) {
                    String name1 = "";
                    String name2 = "";
                    if (entry1 != null) {
                        if (entry1 instanceof String) {
                            name1 = (String) entry1;
                        } else if (entry1 instanceof LocaleEntry) {
                            String text = ((LocaleEntry) entry1).getDisplayText();
                            if (text != null) {
                                name1 = text;
                            }
                        }
                    }
                    if (entry2 != null) {
                        if (entry2 instanceof String) {
                            name2 = (String) entry2;
                        } else if (entry2 instanceof LocaleEntry) {
                            String text = ((LocaleEntry) entry2).getDisplayText();
                            if (text != null) {
                                name2 = text;
                            }
                        }
                    }
                    return StringUtils.compareCharSequences(name1, name2);
                }
            };
            return nameComparator;
        }

        @NonNull
        @Override
        public final String getName() {
            return this.name;
        }

        @NonNull
        @Override
        public final String getDisplayText() {
            return this.code;
        }

        @NonNull
        @Override
        public final String toString() {
            return this.name;
        }
    }

    /**
     * One alias for a language file, split like the strings its comparator accepts: the first two
     * characters are the language, and everything from index 3 on is the region. The character at
     * index 2 is never stored.
     */
    private static final class LocaleAlias {
        private static BaseComparator comparator;
        private String languageCode;
        private String regionCode;
        private final String target;

        /**
         * Examples: "en-US" gives "en" and "US"; "en" gives "en" and ""; a one-character or null
         * alias gives "" for both. target is the asset file name that resolution returns.
         */
        public LocaleAlias(String alias, String fileName) {
            String codes = alias != null ? alias : "";
            this.target = fileName;
            if (codes.length() > 1) {
                this.languageCode = codes.substring(0, 2);
                if (codes.length() > 3) {
                    this.regionCode = codes.substring(3);
                }
            }
            String str = this.languageCode;
            if (str == null) {
                str = "";
            }
            this.languageCode = str;
            str = this.regionCode;
            if (str == null) {
                str = "";
            }
            this.regionCode = str;
        }

        /**
         * Created once and reused for both sorting and lookups. Each argument may be a LocaleAlias
         * or a raw tag String, and strings are split exactly as the constructor splits them. So a
         * tag can be searched for without first wrapping it.
         */
        public static BaseComparator getComparator() {
            if (comparator != null) {
                return comparator;
            }
            comparator = new BaseComparator() {
                @Override
                public int compare(Object a, Object b) {
                    String l1 = "";
                    String l2 = "";
                    String r1 = "";
                    String r2 = "";
                    if (a != null) {
                        if (a instanceof LocaleAlias) {
                            LocaleAlias localeEntry = (LocaleAlias) a;
                            l1 = localeEntry.languageCode;
                            l2 = localeEntry.regionCode;
                        } else if (a instanceof String) {
                            String str = (String) a;
                            if (str.length() > 1) {
                                l1 = str.substring(0, 2);
                                if (str.length() > 3) {
                                    l2 = str.substring(3);
                                }
                            }
                        }
                    }
                    if (b != null) {
                        if (b instanceof LocaleAlias) {
                            LocaleAlias localeEntry = (LocaleAlias) b;
                            r1 = localeEntry.languageCode;
                            r2 = localeEntry.regionCode;
                        } else if (b instanceof String) {
                            String str = (String) b;
                            if (str.length() > 1) {
                                r1 = str.substring(0, 2);
                                if (str.length() > 3) {
                                    r2 = str.substring(3);
                                }
                            }
                        }
                    }
                    // Language first, then region, both ignoring case. "en" and "en-us" differ
                    // because their regions ("" and "us") differ, while "EN_US" equals "en-us".
                    int r = l1.compareToIgnoreCase(r1);
                    if (r != 0) {
                        return r;
                    }
                    return l2.compareToIgnoreCase(r2);
                }
            };
            return comparator;
        }

        public final String getTarget() {
            return this.target;
        }
    }
}
