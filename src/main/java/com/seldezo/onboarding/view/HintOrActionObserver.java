/*
 * Applies a LiveData value by mode. Mode 0 sets a string as a TextInputLayout hint, mode 1 passes
 * a string to NotificationSoundViewHolder.onValueChanged, and any other mode passes a
 * WebexAuthError to SignInWebViewFragment.updateErrorState.
 */
package com.seldezo.onboarding.view;

import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputLayout;

import app.caldalor.NotificationSoundViewHolder;
import app.signin2.SignInWebViewFragment;
import webex.WebexAuthError;

public final class HintOrActionObserver implements Observer {

    public final int mode;

    public final Object target;

    public HintOrActionObserver(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        switch (this.mode) {
            case 0:
                TextInputLayout textInputLayout = (TextInputLayout) this.target;
                String str = (String) obj;
                // Unlike the error observers, an empty string is not turned into null here; it is
                // set as the hint as it is.
                textInputLayout.setHint(str);
                return;
            case 1:
                NotificationSoundViewHolder.onValueChanged((NotificationSoundViewHolder) this.target, (String) obj);
                return;
            // Every mode other than 0 and 1 arrives here, so the target and value types must fit
            // this branch or the casts throw.
            default:
                SignInWebViewFragment.updateErrorState((SignInWebViewFragment) this.target, (WebexAuthError) obj);
                return;
        }
    }
}
