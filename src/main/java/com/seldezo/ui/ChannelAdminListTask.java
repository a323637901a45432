/*
 * Background task that builds a channel's administrator or moderator names, filtered by a search
 * prefix, and hands them to the list activity's handler. If the channel is unknown it posts a
 * follow-up action instead. If the lists aren't loaded yet it asks the chat session for them and
 * sends nothing now.
 */
package com.seldezo.ui;

import app.channel.Channel2;
import app.chat.ChatProvider;
import app.core2.AppState;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.core.BaseTask;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

final class ChannelAdminListTask extends BaseTask {
    final ChannelAdminUserListActivity activity;

    final String query;

    @Override
    protected final void execute() {
        Channel2 channel = AppState.getClient().getContactList().findChannel(ChannelAdminUserListActivity.getChannelName(activity));
        // When the channel is not found, an ObjectActionRunnable of kind 0 is posted with no delay
        // and the task stops.
        if (channel == null) {
            SeldezoBaseApplication.getInstance().postDelayed(new ObjectActionRunnable(this, 0), 0);
            return;
        }
        // A null query is stored as an empty search text.
        ChannelAdminUserListActivity.setSearchText(activity, query == null ? "" : query);
        if (channel.isModeratorListLoaded()) {
            ArrayList<Object> filtered = new ArrayList2();
            List<String> source = null;
            // Only list types 4 (administrators) and 3 (moderators) are filtered here; for other types an
            // empty list is still sent.
            if (ChannelAdminUserListActivity.getListType(activity) == 4)
                source = channel.adminUserList();
            else if (ChannelAdminUserListActivity.getListType(activity) == 3)
                source = channel.moderatorList();
            if (source != null) {
                // The list is locked while it is scanned, so code holding the same lock can't
                // change it mid-loop.
                synchronized(source) {
                    for(int i = 0; i < source.size(); ++i) {
                        String name = source.get(i);
                        // Names match by case-insensitive prefix: query "al" keeps "Alice" but not
                        // "Sal", where the match index is 1. Empty names are always skipped, and
                        // an empty query keeps every other name.
                        if (!ImageUtils.isEmpty(name) && (ImageUtils.isEmpty(query) || (StringUtils.indexOfIgnoreCase(name, query) == 0)))
                            filtered.add(name);
                    }
                }
            }
            // Message what 3 carries the filtered list, which may be empty.
            ChannelAdminUserListActivity.getHandler(activity).sendMessage(ChannelAdminUserListActivity.getHandler(activity).obtainMessage(3, filtered));
            return;
        }
        // Moderators are requested only when the limited extended flag is clear.
        if (!channel.isLimitedExtendedFlag())
            ChatProvider.getChat().requestChannelModerators(ChannelAdminUserListActivity.getChannelName(activity));
    }

    ChannelAdminListTask(ChannelAdminUserListActivity activity, String query) {
        super("get channel admin list");
        this.activity = activity;
        this.query = query;
    }
}
