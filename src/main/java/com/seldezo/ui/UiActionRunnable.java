/*
 * Runnable with two captured objects whose meaning depends on type: 0 ends a gallery export, 1
 * shows a spannable toast through NotificationHelper, and any other value selects all text in a
 * sign-in field and focuses it. Each object must match the type, or the cast throws.
 */
package com.seldezo.ui;

import android.text.SpannableStringBuilder;
import android.widget.EditText;

public final class UiActionRunnable implements Runnable {
	public UiActionRunnable(Object first, Object second, int type) {
		this.type = type;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {
		switch (this.type) {
			case 0:
				final GalleryActivity.ExportCallback exportCallback = (GalleryActivity.ExportCallback) this.first;
				final String result = (String) this.second;
				// When the gallery is no longer alive, the result still appears through
				// Svc.showToast.
				if (exportCallback.gallery.isAlive()) {
					GalleryActivity.clearExporting(exportCallback.gallery);
					GalleryActivity.applyBusyState(exportCallback.gallery);
					GalleryActivity.applyMenuUpdate(exportCallback.gallery);
					exportCallback.gallery.showToastText(result);
				} else {
					Svc.showToast(result, null);
				}
				break;
			case 1:
				NotificationHelper.showToast((NotificationHelper) this.first, (SpannableStringBuilder) this.second);
				break;
			default:
				final SigninActivity signinActivity = (SigninActivity) this.first;
				final EditText editText = (EditText) this.second;
				// Does nothing once the sign-in activity is no longer alive.
				if (signinActivity.isAlive()) {
					editText.selectAll();
					KeyboardUtils.focusWhenWindowReady(editText);
				}
		}
	}

	public final int type;
	public final Object first;
	public final Object second;
}
