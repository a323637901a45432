/*
 * Runnable that works only while the owning FindChannelActivity is alive. It puts a channel name
 * into the activity's search text and asks the suggestion callback to fetch results from a URL.
 * That URL is built from the search text, the query, the tags and the mode.
 */
package com.seldezo.ui;

import app.core2.BuiltInServerConfig;

public final class ChannelSearchTask implements Runnable {
    public final SearchSuggestionCallback owner;
    public final String channelName;
    public final String query;
    public final String[] tags;
    public final int mode;

    public ChannelSearchTask(SearchSuggestionCallback owner, String channelName, String query, String[] tags, int mode) {
        this.owner = owner;
        this.channelName = channelName;
        this.query = query;
        this.tags = tags;
        this.mode = mode;
    }

    @Override
    public final void run() {
        final SearchSuggestionCallback owner = this.owner;
        final String channelName = this.channelName;
        final String query = this.query;
        final String[] tags = this.tags;
        final int mode = this.mode;
        // The text is set before it is read back, so the URL is built from the channelName just
        // applied. A dead activity skips both steps.
        if (owner.activity.isAlive()) {
            FindChannelActivity.setSearchText(owner.activity, channelName);
            owner.fetchSuggestions(BuiltInServerConfig.buildTrendingOrSuggestUrl(FindChannelActivity.getSearchText(owner.activity), query, tags, mode));
        }
    }
}
