package com.seldezo.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class MarketLinkSpanHandler implements Clickify.Span.ClickListener {

    public static final MarketLinkSpanHandler INSTANCE = new MarketLinkSpanHandler();

    private MarketLinkSpanHandler() {
    }

    @Override
    public final void onSpanClick(String link, View view) {
        SeldezoActivity activity = SeldezoActivity.getCurrent();
        if (activity != null) {
            boolean started = false;
            // Breaking out of this block on an intent error skips the start attempt and leaves
            // started false, so the fallback runs.
            openStore: {
                Intent intent;
                try {
                    intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=com.google.android.gms"));
                    intent.setPackage("com.android.vending");
                } catch (Throwable e) {
                    break openStore;
                }
                started = SeldezoBaseApplication.tryStartActivity(activity, intent);
            }
            if (!started) {
                ViewUtils.openMarketPage(activity, "com.google.android.gms");
            }
        }
    }
}
