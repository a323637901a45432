/*
 * Runnable that, if the owner's FindChannelActivity is still alive, puts channelName in its search
 * text and starts a channel search with a URL built from that text and query.
 */
package com.seldezo.ui;

import app.core2.BuiltInServerConfig;

public final class ChannelLookupTask implements Runnable {
    public final String channelName;
    public final String query;
    public final FindChannelRequestCallback owner;

    @Override
    public final void run() {
        FindChannelRequestCallback owner = this.owner;
        String channelName = this.channelName;
        String query = this.query;
        // Skips all work once the activity is no longer alive.
        if (owner.activity.isAlive()) {
            FindChannelActivity.setSearchText(owner.activity, channelName);
            // The URL uses the search text read back from the activity, not channelName directly.
            owner.searchChannels(BuiltInServerConfig.buildChannelSearchUrl(FindChannelActivity.getSearchText(owner.activity), query));
        }
    }

    public ChannelLookupTask(FindChannelRequestCallback owner, String channelName, String query) {
        this.owner = owner;
        this.channelName = channelName;
        this.query = query;
    }
}
