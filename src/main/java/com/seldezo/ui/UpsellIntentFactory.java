package com.seldezo.ui;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import app.core2.AppState;
import app.core2.UpsellManager;
import app.core2.UpsellOrigin;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;

final class UpsellIntentFactory extends UpsellManager {
  @Override
  @NonNull
  public final Intent createIntent(@NonNull UpsellOrigin origin) {
    ConfigAccess prefs = AppState.getConfig();
    Context context = AppGlobals.getAppContext();
    // Each origin adds one boolean extra telling the upsell screen where it was opened from. Any
    // origin not listed adds no extra.
    Intent intent = new Intent(context, ConsumerUpsellActivity.class);
    switch (origin) {
      case ADD_ACCOUNT:
        intent.putExtra("fromAddAccount", true);
        break;
      case OPTIONS_SCREEN:
        intent.putExtra("fromOptions", true);
        break;
      case AUTHORIZATION_FAILED:
        intent.putExtra("fromSeldezoWorkSignIn", true);
        break;
      case UPSELL_SIGN_IN_APPEARANCE_TOGGLE:
        intent.putExtra("fromConsumerSignInSeldezoWorkToggled", true);
        break;
    }
    return intent;
  }
}
