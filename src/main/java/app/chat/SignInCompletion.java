package app.chat;

import events.Event;
import app.account.Account2;
import app.account.AccountSource;
import app.signin.SignInContext;
import app.ui.AccountSettings;
import app.ui.AppGlobals;
import app.ui.CustomizationCallback;
import app.ui.LoginMode;

public final class SignInCompletion implements Runnable {
    public final SessionManager owner;
    public final accounts.Account2 account;
    public final AccountSettings credentials;
    public final String token;
    public final LoginMode loginMode;
    public final SignInContext authCallback;
    public final CustomizationCallback doneCallback;

    /**
     * Finishes sign-in once config has been downloaded.
     */
    @Override
    public final void run() {
        owner.setAlwaysShowContacts(false);
        owner.dispatch(new Event(72));
        // The account version is stored only while signing in or switching account; resetSignIn
        // runs in both branches.
        if (SessionManager.getConnectionState(owner).isSigningIn() || SessionManager.getConnectionState(owner).isSwitchingAccount()) {
            SessionManager.storeAccountVersion(owner, owner.getAccountId(), owner.getVersionName());
            SessionManager.resetSignIn(owner);
        } else {
            SessionManager.resetSignIn(owner);
        }
        // Builds the account from the downloaded data, the server settings and the device id from
        // the account source.
        Account2 deviceSession = new Account2(account);
        deviceSession.setServerSettings(credentials, token);
        deviceSession.setDeviceId(((AccountSource) SessionManager.getAccountSource(owner)).getDeviceId());
        // The callback is cleared before completeSignIn. doneCallback runs before the connection
        // state finishes.
        SessionManager.getConnectionState(owner).setCallback(null);
        AppGlobals.getLogSink().info("Downloaded config, completing sign in now");
        owner.dispatch(new Event(72));
        SessionManager.completeSignIn(owner, deviceSession, loginMode, authCallback);
        if (doneCallback != null) {
            doneCallback.onSuccess();
        }
        SessionManager.getConnectionState(owner).finish();
    }

    public SignInCompletion(SessionManager controller, accounts.Account2 account, AccountSettings credentials, String token, LoginMode loginMode, SignInContext authCallback, CustomizationCallback doneCallback) {
        this.owner = controller;
        this.account = account;
        this.credentials = credentials;
        this.token = token;
        this.loginMode = loginMode;
        this.authCallback = authCallback;
        this.doneCallback = doneCallback;
    }
}
