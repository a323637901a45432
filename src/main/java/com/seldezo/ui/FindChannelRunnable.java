/*
 * Applies search results to FindChannelActivity later, and does nothing if the activity is no
 * longer alive or is finishing.
 */
package com.seldezo.ui;

public final class FindChannelRunnable implements Runnable {

	public final SearchSuggestionCallback callback;
	public final int value;

	public FindChannelRunnable(SearchSuggestionCallback callback, int val)
	{
		this.callback = callback;
		this.value = val;
	}

	@Override
	public final void run() {
        SearchSuggestionCallback callback = this.callback;
        int value = this.value;
        if (callback.activity.isAlive())
        {
	        if (callback.activity.isFinishing())
	            return;
	        // pendingRunnable is cleared only after the alive and finishing checks pass.
	        callback.activity.pendingRunnable = null;
	        // A value of 1 applies suggestions, and any other value applies trending searches.
	        // Both calls receive null.
	        if ((value - 1) != 0) {
	            FindChannelActivity.applyTrendingSearches(callback.activity, null);
	            return;
	        }
	        FindChannelActivity.applySuggestions(callback.activity, null);
    	}
	}

}
