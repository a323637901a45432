/*
 * Span click handler that ignores the clicked text and view and calls SigninActivity.openUpsell
 * with the stored activity and UpsellProvider.
 */
package com.seldezo.ui;

import android.view.View;

import app.core2.UpsellProvider;

public final class SignInSpanHandler implements Clickify.Span.ClickListener {
    public final SigninActivity activity;
    public final UpsellProvider model;

    public SignInSpanHandler(SigninActivity activity, UpsellProvider model) {
        this.activity = activity;
        this.model = model;
    }

    @Override
    public final void onSpanClick(String first, View second) {
        SigninActivity.openUpsell(this.activity, this.model);
    }
}
