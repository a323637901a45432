/*
 * Applies a LiveData value by mode. Mode 0 sets a CharSequence as a TextView's text, mode 1 passes
 * an Account2 to SignInWebViewFragment.updateSignInState, and any other mode passes a Boolean to
 * WebViewFragment.onLoadingChanged.
 */
package com.seldezo.onboarding.view;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import accounts.Account2;
import app.signin2.SignInWebViewFragment;
import com.seldezo.ui.webview.WebViewFragment;

public final class MultiCaseObserver implements Observer {

    public final int mode;

    public final Object target;

    public MultiCaseObserver(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        switch (this.mode) {
            case 0:
                TextView textView = (TextView) this.target;
                // Cast to CharSequence rather than String, so styled text keeps its spans.
                CharSequence charSequence = (CharSequence) obj;
                textView.setText(charSequence);
                return;
            case 1:
                SignInWebViewFragment.updateSignInState((SignInWebViewFragment) this.target, (Account2) obj);
                return;
            // Every mode above 1 arrives here; the value has to be a Boolean, and null is passed
            // on as it is.
            default:
                WebViewFragment.onLoadingChanged((WebViewFragment) this.target, (Boolean) obj);
                return;
        }
    }
}
