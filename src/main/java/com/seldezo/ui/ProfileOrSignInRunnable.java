/*
 * Runs one of two actions chosen by kind. Kind 0 refreshes the profile screen's layout state, and
 * any other kind starts sign-in on the view model.
 */
package com.seldezo.ui;

import com.seldezo.ui.signin.viewmodel.SignInViewModelWebex;

public final class ProfileOrSignInRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ProfileOrSignInRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must have the type the kind expects, or the cast throws ClassCastException
        // when run.
        switch (kind) {
            case 0:
                ProfileActivity.refreshLayoutState((ProfileActivity) target);
                return;
            default:
                ((SignInViewModelWebex) target).startSignIn();
                return;
        }
    }
}
