/*
 * Lists apps that can show a location in a chooser dialog and launches the chosen one. Each list
 * item is a ResolveInfo. bindItemView shows the app's label and icon. onItemClick builds an
 * explicit VIEW intent for the chosen activity, attaches either a maps web URL or a geo URI,
 * starts it, and then closes both the dialog and PickMapActivity. The launched flag links the
 * click to onDismissed, which finishes the activity only when the dialog closes without a launch
 * attempt.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.ImageUtils;

import com.ibnux.banten.R;

import java.util.List;

final class MapAppListAdapter extends MenuDialogController {
    final PickMapActivity activity;
    /**
     * Set just before a launch is attempted, even if starting the activity then fails, so a later
     * dismissal does not finish the activity a second time.
     */
    private boolean launched;
    /**
     * Holds ResolveInfo entries; the positions passed to the item methods index into this list.
     */
    final List apps;

    MapAppListAdapter(PickMapActivity pickMapActivity, List list) {
        super(false, true);
        this.activity = pickMapActivity;
        this.apps = list;
    }

    @Override
    public final void bindItemView(View view, int position) {
        // Positions outside the list are ignored and leave the view unchanged.
        if (position >= 0) {
            List list = this.apps;
            if (position < list.size()) {
                ImageView imageView = (ImageView) view.findViewById(R.id.info_icon);
                TextView textView = (TextView) view.findViewById(R.id.name_text);
                Drawable drawable = null;
                ActivityInfo activityInfo = ((ResolveInfo) list.get(position)).activityInfo;
                CharSequence label = "";
                if (activityInfo != null) {
                    if (!ImageUtils.isEmpty(activityInfo.packageName)) {
                        // Any lookup failure is swallowed, and label and icon keep whatever was
                        // read before it. A package that cannot be found therefore shows the
                        // activity name and no icon.
                        try {
                            PackageManager packageManager = this.activity.getPackageManager();
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activityInfo.packageName, 0);
                            label = packageManager.getApplicationLabel(applicationInfo);
                            drawable = packageManager.getApplicationIcon(activityInfo.packageName);
                        } catch (Throwable unused) {
                        }
                    }
                    // Falls back to the activity's class name when no app label was found.
                    if (ImageUtils.isEmpty(label)) {
                        label = activityInfo.name;
                    }
                }
                textView.setText(label);
                imageView.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public final int getItemCount() {
        return this.apps.size();
    }

    @Override
    public final void onItemClick(View view, int position) {
        ActivityInfo activityInfo;
        // Invalid positions, missing activity info and empty package names do nothing and leave
        // the dialog open.
        if (position < 0 || position >= this.apps.size() || (activityInfo = ((ResolveInfo) this.apps.get(position)).activityInfo) == null || ImageUtils.isEmpty(activityInfo.packageName)) {
            return;
        }
        Intent intent = new Intent();
        try {
            this.launched = true;
            intent.setClassName(activityInfo.packageName, activityInfo.name);
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(268566528);
            PickMapActivity pickMapActivity = this.activity;
            // A browser gets the coordinates as a maps web URL, a map app gets a geo URI, and any
            // other app gets the VIEW intent with no data.
            if (PickMapActivity.containsBrowser(pickMapActivity, activityInfo)) {
                intent.setData(Uri.parse(UiUtils.getMapsUrl(PickMapActivity.getLatitude(this.activity), PickMapActivity.getLongitude(this.activity))));
            } else {
                if (PickMapActivity.containsMap(this.activity, activityInfo)) {
                    intent.setData(PickMapActivity.getGeoUri(this.activity));
                }
            }
            this.activity.startActivityForResult(intent, 36);
        } catch (Throwable unused) {
        }
        // Dismissing the dialog and finishing the activity happen even when starting the activity
        // threw.
        dismiss();
        this.activity.finish();
    }

    @Override
    public final void onDismissed() {
        // Finishes the picker only for this dialog, only while the activity is resumed, and only
        // when nothing was launched, so backing out of the chooser also leaves the picker.
        if (PickMapActivity.getChooserDialog(this.activity) == this && this.activity.isResumed() && !this.launched) {
            this.activity.finish();
        }
    }
}
