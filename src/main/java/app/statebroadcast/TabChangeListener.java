/*
 * On any tab change, calls Activity.reselectTab with the stored activity; the new tab id is
 * ignored, so every switch makes the same call.
 */
package app.statebroadcast;

import android.widget.TabHost;

import com.seldezo.sdk.Activity;

public final class TabChangeListener implements TabHost.OnTabChangeListener {
    public final Activity activity;

    public TabChangeListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTabChanged(String tabId) {
        Activity.reselectTab(activity);
    }
}
