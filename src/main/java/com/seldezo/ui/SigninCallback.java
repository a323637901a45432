/*
 * Reports the outcome of a sign-in customization request by posting a Runnable to AppState's UI
 * runner and never running the callback directly.
 */
package com.seldezo.ui;

import app.core2.AppState;
import app.ui.CustomizationCallback;
import androidx.annotation.NonNull;

// Passes the result of the request on to the UI thread.
final class SigninCallback extends CustomizationCallback {

    /**
     * The cancel callback is fixed to null, so only success carries a Runnable supplied by the
     * caller.
     */
    SigninCallback(SigninActivity activity, Runnable onSuccess) {
        this.activity = activity;
        cancelCallback = null;
        successCallback = onSuccess;
    }

    @Override
    public final void onFailure(@NonNull FetchError error) {
        // The FetchError is dropped; only this callback, the cancel Runnable and 0 reach
        // SetupRunnable.
        AppState.getUiRunner().post(new SetupRunnable(this, cancelCallback, 0));
    }

    @Override
    public final void onSuccess() {
        AppState.getUiRunner().post(new DispatchRunnable5(this, successCallback, 0));
    }

    final SigninActivity activity;

    final Runnable cancelCallback;

    final Runnable successCallback;
}
