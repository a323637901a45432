/*
 * LiveData observer that starts a manual sign-in once the view model publishes an account. For a
 * non-null Account2 it hides the keyboard, then calls SigninActivity.startSignIn with the account,
 * its custom status, a MANUAL sign-in context and a ProfileOrSignInRunnable of kind 1 built around
 * the view model.
 */
package com.seldezo.ui;

import androidx.lifecycle.Observer;

import com.seldezo.ui.signin.viewmodel.SignInViewModelWebex;

import accounts.Account2;
import app.signin.SignInContext;
import app.signin.SignInMethod;

public final class SignInObserver implements Observer {
    public final SigninActivity.WebexCallback owner;
    public final SignInViewModelWebex viewModel;

    public SignInObserver(SigninActivity.WebexCallback owner, SignInViewModelWebex viewModel) {
        this.owner = owner;
        this.viewModel = viewModel;
    }

    @Override
    public final void onChanged(Object obj) {
        SigninActivity.WebexCallback owner = this.owner;
        SignInViewModelWebex viewModel = this.viewModel;
        Account2 account = (Account2) obj;
        // A null value does nothing.
        if (account != null) {
            KeyboardUtils.hideKeyboard(owner.activity);
            SignInContext signInContext = new SignInContext(SignInMethod.MANUAL);
            SigninActivity activity = owner.activity;
            String customStatus = account.getCustomStatus();
            SigninActivity.startSignIn(activity, account, customStatus, signInContext, new ProfileOrSignInRunnable(viewModel, 1));
        }
    }

}
