/*
 * Forwards an AdapterView item click to Activity.onContactSelected with the stored activity, the
 * adapter view and the row id; the clicked view and the position are not passed.
 */
package app.statebroadcast;

import android.view.View;
import android.widget.AdapterView;

import com.seldezo.sdk.Activity;

public final class ActivityItemClickListener implements AdapterView.OnItemClickListener {
    public final Activity activity;

    public ActivityItemClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Activity.onContactSelected(activity, adapterView, id);
    }
}
