/*
 * Kotlin `Function0` that holds every sign-in argument and, when invoked, starts sign-in on the
 * current client. The progress handler is wrapped by `CustomizationCallback.wrapOnUiThread` before
 * being passed on.
 */
package com.seldezo.ui;

import accounts.ServiceKind;
import app.chat.SessionManager;
import app.core2.AppState;
import app.ui.CustomizationCallback;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import app.signin.SignInContext;

public final class SignInAction
implements Function0 {
   public final String networkUrl;
   public final String configUrl;
   public final String username;
   public final String password;
   public final String token;
   public final ServiceKind serviceKind;
   public final SeldezoActivity.SigninProgressHandler progressHandler;
   public final SignInContext signInContext;

   @Override
   public final Object invoke() {
      SessionManager client = AppState.getClient();
      // With no current client nothing is started, but `Unit` is still returned, so the caller
      // gets no sign of failure.
      if (client != null) {
         CustomizationCallback callback = CustomizationCallback.wrapOnUiThread(this.progressHandler);
         // The three boolean options are always false here, and the argument after the callback is
         // always null. Only the captured fields vary between calls.
         client.signIn(this.networkUrl, this.configUrl, this.username, this.password, this.token, this.serviceKind, false, false, false, callback, null, this.signInContext);
      }
      return Unit.INSTANCE;
   }

   public SignInAction(String networkUrl, String configUrl, String username, String password, String token, ServiceKind serviceKind, SeldezoActivity.SigninProgressHandler progressHandler, SignInContext signInContext) {
      this.networkUrl = networkUrl;
      this.configUrl = configUrl;
      this.username = username;
      this.password = password;
      this.token = token;
      this.serviceKind = serviceKind;
      this.progressHandler = progressHandler;
      this.signInContext = signInContext;
   }
}
