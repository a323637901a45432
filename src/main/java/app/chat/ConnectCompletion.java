/*
 * Finishes a failed connection attempt. It clears the connection state's listener, dispatches
 * event 72, reports the failure, and then tells the connection state that it changed.
 */
package app.chat;

import events.Event;
import accounts.Account2;

import app.signin.SignInContext;
import app.ui.CustomizationCallback;
import app.ui.ErrorCallback;
import app.ui.LoginMode;

public final class ConnectCompletion implements Runnable {
   public final SessionManager owner;
   public final CustomizationCallback callback;
   public final Account2 account;
   public final LoginMode loginMode;
   public final SignInContext listener;
   public final ErrorCallback.ErrorType errorType;

   @Override
   public final void run() {
      SessionManager.getConnectionState(this.owner).setListener(null);
      this.owner.dispatch(new Event(72));
      // Without a customization callback the failure goes to the sign-in failure path; with one,
      // the callback receives it instead.
      if (this.callback == null) {
         SessionManager.onSignInFailed(this.owner, this.account, this.loginMode, this.listener);
      }

      // A validation error maps to PARAMETERS, and any other error type, null included, maps to
      // NETWORK.
      CustomizationCallback.FetchError error = this.errorType == ErrorCallback.ErrorType.ERROR_VALIDATION
              ? CustomizationCallback.FetchError.PARAMETERS
              : CustomizationCallback.FetchError.NETWORK;
      if (this.callback != null) {
         this.callback.onFailure(error);
      }

      // Change listeners are notified only after the failure has been reported.
      SessionManager.getConnectionState(this.owner).notifyChanged();
   }

   public ConnectCompletion(
           SessionManager owner, CustomizationCallback callback, Account2 account, LoginMode loginMode, SignInContext listener, ErrorCallback.ErrorType errorType
   ) {
      this.owner = owner;
      this.callback = callback;
      this.account = account;
      this.loginMode = loginMode;
      this.listener = listener;
      this.errorType = errorType;
   }
}
