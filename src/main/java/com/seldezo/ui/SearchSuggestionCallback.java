/*
 * Handles the outcome of a channel search-suggestions request for the channel finder. On success,
 * it saves the search text as a recent search and posts the results to the UI. On a parse failure
 * or timeout, while the shared flag is still set, it retries once. It first tries the standard URL
 * if that URL is on a different host, and otherwise an alternate config's address. Every other
 * case posts the failure handler for the search type. Because the flag is cleared on the first
 * retry attempt, later failures that share the same holder skip retries.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import accounts.Account2;

import app.chat.Log2;
import app.chat.Sessions;
import app.chat.SuggestionsFetcher;

import app.core2.ImageUtils;
import app.core2.BuiltInServerConfig;

import app.ui.AppGlobals;
import app.ui.ParsedTokens;

import app.util2.BooleanHolder;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

final class SearchSuggestionCallback extends SuggestionsFetcher {
    final FindChannelActivity activity;
    final int type;
    final String address;
    final BooleanHolder trySecondTimeFlag;
    final Account2 validator;
    final String[] tokens;

    @Override
    public final void onFailure(@NonNull String url) {
        // With no current search request, nothing is posted, not even the failure handler.
        if (FindChannelActivity.getSearchRequest(activity) == null) {
            return;
        }
        // A retry needs all three conditions: a parse failure or timeout, the flag still set, and
        // the validator being related to the current session.
        if ((isParseFailed() || isTimedOut()) && trySecondTimeFlag.getFlag()
                && validator.isRelatedTo(activity.sessionProvider.get())) {
            // The flag is cleared before any retry path, so a failure of the retry cannot start
            // another one.
            trySecondTimeFlag.setFlag(false);
            String standardUrl = BuiltInServerConfig.buildTrendingOrSuggestUrl(FindChannelActivity.getSearchText(activity),
                    address, this.tokens, type);
            // Example: the failed URL is on one host and the standard URL on another, so the
            // standard URL is tried. If both are on the same host, the alternate config is
            // requested instead.
            if (!StringUtils.hasSameHost(url, standardUrl)) {
                Log2.logInfo("(SEARCH SUGGESTIONS) Retrying with standard address");
                // The standard URL is handed to DeferredUiAction with kind 0, and the method
                // returns without posting the failure handler.
                SeldezoBaseApplication.getInstance().post(new DeferredUiAction(this, standardUrl, 0), 0);
                return;
            }
            Log2.logInfo("(SEARCH SUGGESTIONS) Requesting alternate config");
            ParsedTokens config = Sessions.fetchAlternateConfig(AppGlobals.getActiveConfig(), null);
            if (config != null) {
                Log2.logError("(SEARCH SUGGESTIONS) Received alternate config");
                String alternateUrl = config.getSessionKey();
                // The alternate address is used only if it is non-empty and on a different host
                // from the failed URL; otherwise control falls through to the failure handler.
                if (!ImageUtils.isEmpty(alternateUrl) && !StringUtils.hasSameHost(url, alternateUrl)) {
                    Log2.logInfo("(SEARCH SUGGESTIONS) Retrying with alternate address");
                    SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
                    String address = this.address;
                    String[] tokens = this.tokens;
                    int type = this.type;
                    // The alternate retry keeps this request's address, tokens and type, and runs
                    // as a ChannelSearchTask on the UI.
                    application.runOnUi(new ChannelSearchTask(this, alternateUrl, address, tokens, type), 0);
                    return;
                }
            } else {
                Log2.logError("(SEARCH SUGGESTIONS) Failed to get alternate config");
            }
        }
        // Reached for failures that cannot be retried, after the retry flag has been cleared,
        // after a failed alternate-config fetch, or when the alternate address cannot be used.
        SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
        int type = this.type;
        application.runOnUi(new FindChannelRunnable(this, type), 0);
    }

    @Override
    public final void onSuccess(@NonNull SortedObjectList results) {
        // The search text is saved as a recent search before the results are posted, and it is
        // read from the activity at the moment of success.
        FindChannelActivity.saveRecentSearch(FindChannelActivity.getSearchText(activity));
        SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
        int type = this.type;
        String address = this.address;
        application.runOnUi(new FindChannelResultTask(this, type, address, results), 0);
    }

    SearchSuggestionCallback(FindChannelActivity activity, int type, String address, BooleanHolder trySecondTimeFlag,
            Account2 validator, String[] tokens) {
        super();
        this.activity = activity;
        this.type = type;
        this.address = address;
        this.trySecondTimeFlag = trySecondTimeFlag;
        this.validator = validator;
        this.tokens = tokens;
    }
}
