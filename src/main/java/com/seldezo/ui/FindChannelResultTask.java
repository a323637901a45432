/*
 * Applies a channel search result, held with its result code and query key, to the
 * FindChannelActivity reached through the owning callback. The code decides whether the list is
 * cached and shown as suggestions or shown as trending searches.
 */
package com.seldezo.ui;

import app.util2.SortedObjectList;

import java.util.HashMap;

public final class FindChannelResultTask implements Runnable {
    public final SortedObjectList channel;
    public final String key;
    public final SearchSuggestionCallback owner;
    public final int resultCode;

    public FindChannelResultTask(SearchSuggestionCallback searchSuggestionCallback, int resultCode, String key, SortedObjectList sortedObjectList) {
        this.owner = searchSuggestionCallback;
        this.resultCode = resultCode;
        this.key = key;
        this.channel = sortedObjectList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SearchSuggestionCallback searchSuggestionCallback = this.owner;
        int code = this.resultCode;
        String queryKey = this.key;
        SortedObjectList sortedObjectList = this.channel;
        // Drops the result when the activity is no longer alive or is finishing, so no views are
        // updated after teardown.
        if (!searchSuggestionCallback.activity.isAlive() || searchSuggestionCallback.activity.isFinishing()) {
            return;
        }
        // Result code 1 marks a suggestion result, which is stored in the activity's suggestion
        // cache under the query key (replacing any earlier entry for that key) and then shown. Any
        // other code, such as 0 or 2, is applied as trending searches and is not cached.
        if ((code - 1) != 0) {
            FindChannelActivity.applyTrendingSearches(searchSuggestionCallback.activity, sortedObjectList);
        } else {
            ((HashMap) FindChannelActivity.getSuggestionCache(searchSuggestionCallback.activity)).put(queryKey, sortedObjectList);
            FindChannelActivity.applySuggestions(searchSuggestionCallback.activity, sortedObjectList);
        }
    }
}
