package com.seldezo.ui.signin.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import accounts.Account2;
import app.language.TextFormatter;
import app.viewmodel.BaseViewModel;
import kotlin.Pair;
import team.TeamServer;
import webex.WebexAuthError;

/**
 * State of the Webex web sign-in screen (SignInWebViewFragment). The page at the sign-in address
 * hands the account back through the web view's bridge; that account is published as the sign-in
 * state, which the sign-in screen observes and signs in with.
 */
public class SignInViewModelWebex extends BaseViewModel {
    /** The web sign-in page; a placeholder host, like the team hosts of TeamServer. */
    static final String SIGN_IN_PATH = "/webex/signin";

    private final MutableLiveData<String> url = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loadingState = new MutableLiveData<>(false);
    private final MutableLiveData<WebexAuthError> errorState = new MutableLiveData<>(WebexAuthError.NoError);
    private final MutableLiveData<Account2> accountState = new MutableLiveData<>(null);
    private final MutableLiveData<Account2> signInState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> flowState = new MutableLiveData<>();
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final MutableLiveData<Pair<String, Boolean>> retryState = new MutableLiveData<>();
    private boolean started;

    public SignInViewModelWebex(TextFormatter repository) {
        super(repository);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Loads the sign-in page the first time the screen is shown after start. */
    public void refresh() {
        if (started && url.getValue() == null) {
            url.setValue("https://" + TeamServer.getWebHost() + SIGN_IN_PATH);
        }
        retryState.setValue(new Pair<>(getRepository().lookupString("webex_signin_retry"), errorState.getValue() != WebexAuthError.NoError));
    }

    public void onStartUrl(boolean loading) {
        loadingState.setValue(loading);
    }

    /** An account from the page starts the sign-in; null clears it. */
    public void onAccountUpdate(Account2 account) {
        accountState.setValue(account);
        if (account != null) {
            signInState.setValue(account);
        }
    }

    public void onErrorUpdate(WebexAuthError error) {
        handleError(error);
    }

    public void handleError(WebexAuthError error) {
        errorState.setValue(error);
        if (error != WebexAuthError.NoError) {
            errorMessage.setValue(getRepository().lookupString("error_unknown"));
        }
        retryState.setValue(new Pair<>(getRepository().lookupString("webex_signin_retry"), error != WebexAuthError.NoError));
    }

    /** Clears the error and has the screen load the page again. */
    public void onRetryClick() {
        handleError(WebexAuthError.NoError);
        flowState.setValue(true);
    }

    /** The web view could not be created: only the error text is shown. */
    public void showErrorFallback() {
        errorMessage.setValue(getRepository().lookupString("toast_webview_missing_error"));
    }

    /** Called once the sign-in with the page's account has run: the page starts over. */
    public void startSignIn() {
        accountState.setValue(null);
        flowState.setValue(true);
    }

    /** Back to a fresh page, as when the sign-in screen switches modes. */
    public void reset() {
        accountState.setValue(null);
        loadingState.setValue(false);
        handleError(WebexAuthError.NoError);
    }

    public LiveData<String> getUrl() {
        return url;
    }

    public LiveData<Boolean> getLoadingState() {
        return loadingState;
    }

    public LiveData<WebexAuthError> getErrorState() {
        return errorState;
    }

    public LiveData<Account2> getAccountState() {
        return accountState;
    }

    public LiveData<Account2> getSignInState() {
        return signInState;
    }

    public LiveData<Boolean> getFlowState() {
        return flowState;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Pair<String, Boolean>> getRetryState() {
        return retryState;
    }
}
