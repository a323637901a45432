/*
 * Routes a LiveData value by mode. Mode 0 shows a string as the error on a TextInputLayout, and
 * any other mode passes a List to SettingsRootActivity.updateItems.
 */
package com.seldezo.onboarding.view;

import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputLayout;
import com.seldezo.ui.settings.root.SettingsRootActivity;

import java.util.List;

public final class DispatchingObserver implements Observer {

    public final int mode;

    public final Object target;

    public DispatchingObserver(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        switch (this.mode) {
            case 0:
                TextInputLayout textInputLayout = (TextInputLayout) this.target;
                String str = (String) value;
                // Null and "" both reach setError as null, which clears the error rather than
                // showing an empty one.
                if (str == null || str.length() == 0) {
                    str = null;
                }
                textInputLayout.setError(str);
                return;
            // Every mode except 0 lands here, so the target must be a SettingsRootActivity and the
            // value a List, or the casts throw.
            default:
                SettingsRootActivity.updateItems((SettingsRootActivity) this.target, (List) value);
                return;
        }
    }
}
