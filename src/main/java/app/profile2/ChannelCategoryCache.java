/*
 * Fetches the channel categories for a search query from the categories URL and keeps the latest
 * result in one shared list. loadCategories sends an HTTP request. The callback registered with it
 * refills the list, records which query it answered and posts the caller's Runnable through
 * TaskDispatcher. The throttled early return, a successful response and an error all end by
 * posting that Runnable. List and query state are guarded by the list's own monitor, and
 * needsRefresh and isLoadedFor let callers decide whether to call loadCategories again.
 */
package app.profile2;

import android.os.SystemClock;

import app.chat.Log2;
import app.connection.HttpClient;
import app.connection.Network;
import app.connection.TransferCallback;
import app.core.Scheduler;
import app.core.TaskDispatcher;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.core2.BuiltInServerConfig;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelCategoryCache
{
    /**
     * Shared result list. It is also the lock for the query fields, and getCategories hands it out
     * directly.
     */
    private final ArrayList2 categories = new ArrayList2();
    
    /**
     * Query of the most recent request sent; null is treated as the empty query.
     */
    private String requestedQuery;
    /**
     * Query whose response last replaced the list, whether that response succeeded or failed.
     */
    private String loadedQuery;

    /**
     * elapsedRealtime in ms when the last request was started, not when it finished; 0 means no
     * request has been sent yet.
     */
    private long lastLoadTime;
    /**
     * Set when a request for a different query starts and cleared when its response or error
     * arrives, so it marks a query change that is still in flight.
     */
    private boolean dirty;
    
    public ChannelCategoryCache() { }
    
    public final void loadCategories(String query, Scheduler dispatcher, Runnable callback)
    {
        synchronized (categories) {
            String requestedQuery = (this.requestedQuery != null) ? this.requestedQuery : "";
            // Queries are compared ignoring case, with null treated as empty, so going from null
            // to "" is not a change.
            if (!requestedQuery.equalsIgnoreCase((query != null) ? query : "")) {
                dirty = true;
            }

            // Same query that came back empty less than a minute ago: don't ask again
            else if ((categories.isEmpty()) &&

                (lastLoadTime > 0) && ((lastLoadTime + 60000L) > SystemClock.elapsedRealtime())) {

                // Example: a request started at 100000 ms opens a window until 160000 ms, so a
                // call at 130000 ms with an empty list only posts the callback. Because
                // lastLoadTime is stamped when the request starts, this also holds while that
                // first request is still pending.
                TaskDispatcher.dispatch(callback, dispatcher);
                return;
            }

            // Stamped before the request is sent; needsRefresh and the one-minute throttle both
            // measure from this point.
            this.requestedQuery = query;
            this.lastLoadTime = SystemClock.elapsedRealtime();

            HttpClient http = new HttpClient();
            http.register(new TransferCallback()
            {
                @Override
                public final void onData(Network source, byte[][] chunks)
                {
                    synchronized (categories) {
                        // The old list is cleared before parsing, so a parse failure partway
                        // through leaves only the entries added before it.
                        categories.clear();

                        // Recorded before parsing, so isLoadedFor sees this query as answered even
                        // if the body cannot be read.
                        ChannelCategoryCache.this.loadedQuery = query;

                        try {
                            JSONObject json = new JSONObject(app.core.StringUtils.decodeToString(chunks));
                            JSONArray array = json.getJSONArray("categories");

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject catJson = array.optJSONObject(i);
                                if (catJson != null) {

                                    Category cat = null;
                                    String code = catJson.optString("code", null);
                                    // Entries with no code, an empty code or the code "none" are
                                    // skipped; displayName falls back to "".
                                    if ((code != null) && (code.length() > 0) && (
                                        (StringUtils.compareCharSequences(code, "none")) != 0)) {

                                        String validCode = catJson.optString("code", null);
                                        if (!ImageUtils.isEmpty(validCode)) {
                                            cat = new Category(validCode,
                                                    catJson.optString("displayName", ""));
                                        }
                                    }

                                    if (cat != null) {
                                        synchronized (categories) {
                                            categories.add(cat);
                                        }
                                    }
                                }
                            }
                        }

                        catch (Throwable ex) {
                            // Any exception, such as a missing categories array or a malformed
                            // body, is logged and swallowed; dirty is still cleared and the
                            // callback still runs below.
                            String error = "Failed to parse channel categories" +
                                    " (" + ex.getClass().getName() + "; " + ex.getMessage() + ")";
                            Log2.logError(error);
                        }
                    }

                    // Cleared outside the lock after the list has been replaced; then the callback
                    // is posted on the caller's scheduler.
                    dirty = false;
                    
                    TaskDispatcher.dispatch(callback, dispatcher);
                }

                @Override
                public final void onError(Network source, int code, String message)
                {
                    synchronized (categories) {
                        // An error also empties the list, so categories from an earlier query do
                        // not stay visible under the new one.
                        categories.clear();

                        ChannelCategoryCache.this.loadedQuery = query;
                    }

                    dirty = false;
                    
                    TaskDispatcher.dispatch(callback, dispatcher);

                    String error = "Failed to get channel categories" +
                            " (" + code + "; " + message + ")";
                    Log2.logError(error);
                }
            });
            // Sent while the list lock is still held; the callbacks above take the same lock
            // before they change any state.
            http.get(BuiltInServerConfig.getCategoriesUrl(query), null, true, true, null);
        }
    }
    
    public final boolean needsRefresh()
    {
        // True if no request has ever started, or if the last one started 900000 ms (15 minutes)
        // ago or more. For example, a request started at 1000000 ms makes this true from 1900000
        // ms on.
        return ((lastLoadTime < 1) || (lastLoadTime + 900000L) <= SystemClock.elapsedRealtime());
    }
    
    public final SortedObjectList getCategories()
    {
        // Returns null instead of an empty list. Otherwise it returns the live shared list itself,
        // which later responses clear and refill.
        return categories.isEmpty() ? null : categories;
    }

    public final boolean isLoadedFor(String query)
    {
        synchronized (categories)
        {
            // True only when query equals the last requested one (case-sensitive here, null as
            // empty) and either a query change is still in flight or this same query produced a
            // non-empty list. For example, after "music" came back with no categories, dirty is
            // false and the list is empty, so this returns false.
            return ((query != null) ? query : "").equals
                    (((requestedQuery != null) ? requestedQuery : "")) && (dirty || ((!categories.isEmpty()) &&
                    ((query != null) ? query : "").equals((loadedQuery != null) ? loadedQuery : "")));
        }
    }

    public final String getLoadedQuery() { return loadedQuery; }

    public static final class Category
    {
        private String code;
        private String displayName;

        public Category(String code, String displayName)
        {
            this.code = code;
            this.displayName = displayName;
        }        
        
        public final String getCode() { return code; }

        public final String getDisplayName() { return displayName; }
        
        public final boolean matchesCode(String code)
        {
            code = (code != null) ? code : "";
            return (StringUtils.compareCharSequences(code, (this.code != null) ? this.code : "") == 0);
        }
    }
}
