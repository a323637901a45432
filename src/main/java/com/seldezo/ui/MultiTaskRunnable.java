/*
 * Runs one of five UI actions on `target`, chosen by `kind`. Kinds 0 to 3 act on specific screen
 * and view types, and any other kind notifies `SoundFilesImpl` listeners. The target must match
 * the type for its kind, or the cast fails.
 */
package com.seldezo.ui;

import android.view.View;
import android.view.ViewParent;

import app.caldalor.SoundFilesImpl;

public final class MultiTaskRunnable
implements Runnable
{
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (kind){
            case 0:
                AddressBookSearchController.applyImportResult((AddressBookSearchController)target); break;
            case 1:
                DetailsScreen.retryUsersList((DetailsScreen)target); break;
            case 2:
                int invalidIndex = MainActivity.INVALID_INDEX;
                ((MainActivity)target).refreshMenu(); break;
            case 3:
                ProfileImageView imageView = (ProfileImageView)target;
                imageView.invalidate();
                // Redrawing only the image may leave overlays drawn by the parent stale. The
                // parent is also invalidated, but only when it is a `View`.
                ViewParent parent = imageView.getParent();
                if (parent instanceof View) ((View)parent).invalidate();
                break;
            default:
                SoundFilesImpl.notifyListenersOnMain((SoundFilesImpl)target);
        }
    }

    public MultiTaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
