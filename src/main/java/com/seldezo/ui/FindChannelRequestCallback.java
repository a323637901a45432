/*
 * Handles the outcome of a channel search started from FindChannelActivity. A success stores the
 * current search text as the default and posts a ChannelFoundTask to the application. A failure
 * from a bad response or a timeout may retry once: first at the standard search URL if the failed
 * prefix has a different host, otherwise at the session-key URL of a freshly fetched alternate
 * config. Any other failure, and a retry attempt that finds no new host, posts a
 * TaskRunnableDispatcher to report the failed request.
 */
package com.seldezo.ui;

import app.chat.ChannelSearch;
import app.chat.AlternateConfigFetcher;
import app.chat.Log2;
import app.core2.ImageUtils;
import app.core2.BuiltInServerConfig;
import app.ui.AppGlobals;
import app.ui.ParsedTokens;
import app.util2.BooleanHolder;
import app.util2.SortedObjectList;
import app.util2.StringUtils;
import accounts.Account2;

final class FindChannelRequestCallback extends ChannelSearch {
    final FindChannelActivity activity;
    final BooleanHolder canRetry;
    final Account2 account;
    final String address;

    @Override
    public final void onChannelsFailed(ChannelSearch request, String prefix) {
        // When the activity holds no search request, the failure is dropped with neither a retry
        // nor a report.
        if (FindChannelActivity.getSearchRequest(this.activity) == null) {
            return;
        }
        boolean shouldRetry = (this.getBadResponse() || this.getTimedOut());
        BooleanHolder holder = this.canRetry;
        // The flag is cleared before retrying, so one search retries at most once. The retry also
        // requires the account to still relate to the activity's current account.
        if (shouldRetry && holder.getFlag() && this.account.isRelatedTo(this.activity.sessionProvider.get())) {
            holder.setFlag(false);
            // Example: if the failed prefix already points at the standard host, the code skips
            // the standard retry and asks for the alternate config instead.
            String stdUrl = BuiltInServerConfig.buildChannelSearchUrl(null, this.address);
            if (!StringUtils.hasSameHost(prefix, stdUrl)) {
                Log2.logInfo("(SEARCH) Retrying with standard address");
                SeldezoBaseApplication.getInstance().postWithPriority(new DeferredAction(this, stdUrl, 0), 0);
                return;
            } else {
                Log2.logInfo("(SEARCH) Requesting alternate config");
                ParsedTokens parsed = AlternateConfigFetcher.fetch(AppGlobals.getActiveConfig(), null);
                if (parsed != null) {
                    Log2.logError("(SEARCH) Received alternate config");
                    String altUrl = parsed.getSessionKey();
                    // An empty alternate URL, or one on the same host as the failed prefix, would
                    // repeat the failure. In that case control falls through to the failure report
                    // below.
                    if (!ImageUtils.isEmpty(altUrl) && !StringUtils.hasSameHost(prefix, altUrl)) {
                        Log2.logInfo("(SEARCH) Retrying with alternate address");
                        SeldezoBaseApplication.getInstance().postWithPriority(new ChannelLookupTask(this, altUrl, this.address), 0);
                        return;
                    }
                } else {
                    Log2.logError("(SEARCH) Failed to get alternate config");
                }
            }
        }

        // Reached after any failure that did not start a retry, including a null alternate config.
        // The retry flag stays cleared by then.
        SeldezoBaseApplication.getInstance().postWithPriority(new TaskRunnableDispatcher(this, request, 0), 0);
    }

    @Override
    public final void onChannelsReceived(ChannelSearch result, SortedObjectList channels) {
        // The search text becomes the default only on success, before the found channels are
        // posted.
        FindChannelActivity.setDefaultSearchText(FindChannelActivity.getSearchText(this.activity));
        SeldezoBaseApplication.getInstance().postWithPriority(new ChannelFoundTask(this, result, channels), 0);
    }

    FindChannelRequestCallback(FindChannelActivity activity, BooleanHolder canRetry, Account2 account, String address) {
        super();
        this.activity = activity;
        this.canRetry = canRetry;
        this.account = account;
        this.address = address;
    }
}
