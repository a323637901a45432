/*
 * Opens the upsell screen when a clickable span on the add-account screen is tapped, asking the
 * provider for an intent tagged with the add-account origin.
 */
package com.seldezo.ui;

import android.view.View;

import app.core2.UpsellOrigin;
import app.core2.UpsellProvider;

public final class AddAccountSpanListener implements Clickify.Span.ClickListener {

    public final AddAccountActivity activity;
    public final UpsellProvider source;

    @Override
    public final void onSpanClick(String link, View widget) {
        // The link text and the widget are ignored, so every tap launches the same intent.
        this.activity.startActivity(this.source.createIntent(UpsellOrigin.FROM_ADD_ACCOUNT));
    }

    public AddAccountSpanListener(AddAccountActivity activity, UpsellProvider source) {
        this.activity = activity;
        this.source = source;
    }
}
