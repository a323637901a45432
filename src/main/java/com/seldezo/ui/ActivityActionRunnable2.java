/*
 * Runs one of three deferred actions on a target object, chosen by kind; the target's runtime type
 * must match the kind or the cast fails.
 */
package com.seldezo.ui;

import com.seldezo.ui.signin.viewmodel.SignInViewModelWebex;

public final class ActivityActionRunnable2 implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityActionRunnable2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SigninActivity.WebexCallback webexCallback = (SigninActivity.WebexCallback) this.target;
                // Observes the Webex sign-in view model's state for as long as the callback's
                // activity lifecycle allows, giving the observer both the callback and the view
                // model.
                SignInViewModelWebex viewModel = SigninActivity.getWebexFragment(webexCallback.activity).getViewModel();
                viewModel.getSignInState().observe(webexCallback.activity, new SignInObserver(webexCallback, viewModel));
                return;
            case 1:
                AdhocCreateNewActivity.clearCreateInProgress((AdhocCreateNewActivity) this.target);
                return;
            // Every kind other than 0 and 1 treats the target as a ProfileActivity.
            default:
                ProfileActivity.onLanguagesLoaded((ProfileActivity) this.target);
                return;
        }
    }
}
