/*
 * Gives every TabHost tab a new, empty TextView built with the stored activity as its Context; the
 * tag is ignored.
 */
package app.statebroadcast;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.seldezo.sdk.Activity;

import java.util.Objects;

public final class TabViewFactory implements TabHost.TabContentFactory {
    public final Activity activity;

    public TabViewFactory(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final View createTabContent(String tag) {
        Activity activity = this.activity;
        // A null activity throws a NullPointerException here rather than inside the TextView
        // constructor.
        Objects.requireNonNull(activity);
        return new TextView(activity);
    }
}
