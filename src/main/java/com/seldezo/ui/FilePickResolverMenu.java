/*
 * A menu dialog that lists the resolved activities able to handle a file-pick intent and shows
 * each one's app label and icon. Picking a row starts the chooser intent aimed at that activity
 * for a result. If the menu closes while it is still the activity's chooser and the activity is
 * resumed, the callback is cancelled and the activity finishes.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.Log2;
import app.core2.ImageUtils;

import com.ibnux.banten.R;

import java.util.List;

final class FilePickResolverMenu extends MenuDialogController
{
	@Override
	public final int getItemCount()
	{
		return resolveInfos.size();
	}

	@Override
	public final void bindItemView(View view, int index)
	{
		// An index out of range leaves the row view unchanged.
		if ((index >= 0) && (index < resolveInfos.size())) {
			ImageView icon = view.findViewById(R.id.info_icon);
			TextView text = view.findViewById(R.id.name_text);
			Drawable drawable = null;
			CharSequence label = "";
			ResolveInfo resolveInfo = (ResolveInfo)resolveInfos.get(index);
			ActivityInfo info = resolveInfo.activityInfo;
			if (info != null) {
				if (!ImageUtils.isEmpty(info.packageName)) {
					// Any lookup failure is swallowed, so the row shows an empty label and no
					// icon.
					try {
						PackageManager manager = activity.getPackageManager();
						ApplicationInfo applicationInfo = manager.getApplicationInfo(info.packageName, 0);
						label = manager.getApplicationLabel(applicationInfo);
						drawable = manager.getApplicationIcon(info.packageName);
					}
					catch (Throwable ex) {
					}
				}
			}
			text.setText(label);
			icon.setImageDrawable(drawable);
		}
	}

	@Override
	public final void onItemClick(View view, int index)
	{
		if ((index >= 0) && (index < resolveInfos.size())) {
			ResolveInfo resolveInfo = (ResolveInfo)resolveInfos.get(index);
			ActivityInfo info = resolveInfo.activityInfo;
			if ((info != null) && !ImageUtils.isEmpty(info.packageName)) {
				// The shared chooser intent is copied so that setting a target class does not
				// change it for later clicks.
				Intent chooserIntent2 = new Intent(chooserIntent);
				try {
					chooserIntent2.setClassName(info.packageName, info.name);
					// The result arrives in the activity with request code 36.
					activity.startActivityForResult(chooserIntent2, 36);
				}
				catch (Throwable ex) {
					Log2.logError("(BROWSE) Failed to open a file chooser (" + info.packageName + ")");
				}
			}
			else
				Log2.logError("(BROWSE) Failed to open a file chooser (missing package name)");
		}
	}

	@Override
	public final void onDismissed()
	{
		// A dismissal of a menu that is no longer the activity's current chooser is ignored.
		if (FilePickActivity.getChooserDialog(activity) != this)
			return;
		// When the activity is not resumed, dismissal neither cancels the callback nor finishes
		// the activity.
		if (!activity.isResumed())
			return;
		if (callback != null)
			callback.onCancel();
		activity.finish();
	}

	FilePickResolverMenu(FilePickActivity activity, FilePickCallback callback, List list, Intent chooserIntent)
	{
		super(true, true);
        this.activity = activity;
        this.callback = callback;
        resolveInfos = list;
        this.chooserIntent = chooserIntent;
	}

	final Intent chooserIntent;
	final FilePickActivity activity;
	final FilePickCallback callback;
	final List resolveInfos;
}
