/*
 * Builds the intent that opens ConsumerUpsellActivity, marking where the request came from with
 * one boolean extra.
 */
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
    Intent intent = new Intent(context, ConsumerUpsellActivity.class);
    // Each known origin sets its own extra to true, for example FROM_OPTIONS gives fromOptions; an
    // origin without a case leaves the intent with no extra.
    switch (origin) {
      case FROM_ADD_ACCOUNT:
        intent.putExtra("fromAddAccount", true);
        break;
      case FROM_OPTIONS:
        intent.putExtra("fromOptions", true);
        break;
      case FROM_SELDEZO_WORK_SIGNIN:
        intent.putExtra("fromSeldezoWorkSignIn", true);
        break;
      case FROM_CONSUMER_SIGNIN:
        intent.putExtra("fromConsumerSignInSeldezoWorkToggled", true);
        break;
    }
    return intent;
  }
}
