/*
 * Shows the account list with buttons to add an account or scan a QR code. Reload requests set
 * pendingReload, and reloadIfPending reloads only while the paused flag (set by setLoading, read
 * by isShowing) is true, so a request made while it is false waits for a later call such as
 * onHide. The add button follows the restrictCreateAccountsEntry setting through a listener. A QR
 * result starts an add-account sign-in and holds isReady false until resetSkipReload runs. dispose
 * nulls the views, and later calls check for that.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ibnux.banten.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.channel.ChatEntry;
import app.chat.AccountProvider;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.core2.AppState;
import events.Event;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import view.events.SizeListener;
import app.ui.CustomizationCallback;
import app.ui.LoginMode;
import app.settings2.SettingEntry;
import app.signin.SignInContext;
import app.signin.SignInMethod;
import accounts.ServiceKind;

import java.util.ArrayList;

public final class AccountsPanel extends ActivityPanel implements SizeListener {
    private boolean pendingReload;
    private ListViewAccounts accountsList;
    private TextView emptyView;
    private LinearLayoutEx buttonsLayout;
    private ExtendedFloatingActionButton addButton;
    private ExtendedFloatingActionButton qrButton;
    private SettingEntry<Boolean> loginStateObserver;
    private boolean skipAccountsRefresh;

    public AccountsPanel(@NonNull MainActivity activity, @NonNull ViewGroup views, @NonNull SessionManager presenter) {
        super(activity, views, presenter);

        accountsList = views.findViewById(R.id.login_accounts);
        emptyView = views.findViewById(R.id.login_empty);
        buttonsLayout = views.findViewById(R.id.login_buttons);
        addButton = buttonsLayout.findViewById(R.id.login_add);
        qrButton = buttonsLayout.findViewById(R.id.login_qr);
        // The list shows emptyView while it has no rows, and the size events let onSizeChanged pad
        // the list by the button bar's height.
        accountsList.setEmptyView(emptyView);
        buttonsLayout.setSizeEvents(this);

        int size = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_icon_size);
        addButton.setIcon(Icons.getDrawableForSize("ic_add_lg", IconTint.WHITE, size));
        addButton.setOnClickListener(new ButtonClickDispatcher(this, 1));
        qrButton.setIcon(Icons.getDrawableForSize("ic_qrcode_lg", IconTint.WHITE, size));
        // The QR button stays collapsed to its icon, and its click goes through ClickDispatcher5
        // action 2, which starts a QRCodeLauncher on the activity.
        qrButton.setExtended(false);
        qrButton.setOnClickListener(new ClickDispatcher5(activity, 2));

        loginStateObserver = AppState.getConfig().restrictCreateAccountsEntry();
        // The listener does not touch the views itself; it posts refreshButtons through the UI
        // runner, so the update runs there.
        loginStateObserver.addListener(() -> AppState.getUiRunner().post(() -> refreshButtons(this)));
        updateButtonVisibility();
    }

    /**
     * Reloads at most once per request: the flag is cleared before reload, so further calls do
     * nothing until pendingReload is set again.
     */
    private void reloadIfPending() {
        if (paused && pendingReload) {
            pendingReload = false;
            accountsList.reload();
        }
    }

    @SuppressLint("RestrictedApi")
    private void updateButtonVisibility() {
        if (buttonsLayout == null) {
            return;
        }
        // The add button is shown only while the setting's value is true; the QR button is made
        // visible in every case.
        boolean loginEnabled = AppState.getConfig().restrictCreateAccountsEntry().getValue();
        addButton.setVisibility(loginEnabled ? View.VISIBLE : View.GONE);
        qrButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void setActive(boolean active) {
    }

    @Override
    public final void initialize() {
    }

    @Override
    public final void dispose() {
        super.release();
        ContactRowBinder.recycleListView(accountsList);
        if (loginStateObserver != null) {
            loginStateObserver.release();
            loginStateObserver = null;
        }
        // Clearing the size events stops onSizeChanged calls from the button bar, and the nulled
        // fields make the guarded methods return early.
        buttonsLayout.setSizeEvents(null);
        accountsList = null;
        emptyView = null;
        buttonsLayout = null;
        addButton = null;
        qrButton = null;
    }

    @Override
    public final boolean isTablet() {
        return (Object) this instanceof DetailsScreen;
    }

    @Override
    public final boolean isReady() {
        // False from the moment handleActivityResult starts a QR sign-in until resetSkipReload
        // clears skipAccountsRefresh.
        return !skipAccountsRefresh;
    }

    @Override
    public final boolean isShowing() {
        return paused;
    }

    @Override
    public final void setLoading(boolean loading) {
        paused = loading;
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onAttach() {
    }

    @Override
    public final void onHide() {
        reloadIfPending();
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onCreate() {
    }

    public final void onDetach() {
    }

    @Override
    public final void onStatus(Event event) {
        // Events that arrive after the activity reference is gone are ignored and leave
        // pendingReload unchanged.
        if (this.activity == null) {
            return;
        }
        // Codes 0, 1 and 66 request one reload. For 2, 22 and 23 the first reloadIfPending clears
        // the flag when it reloads, so the second does nothing. While paused is false, neither
        // reloads and the request waits. Other codes are ignored.
        switch (event.getCode()) {
            case 0:
            case 1:
            case 66:
                pendingReload = true;
                reloadIfPending();
                break;
            case 2:
            case 22:
            case 23:
                pendingReload = true;
                reloadIfPending();
                reloadIfPending();
                break;
        }
    }

    @Override
    public final boolean canGoBack() {
        return false;
    }

    @Override
    public final boolean onContextItem(MenuItem item) {
        return false;
    }

    @Override
    public final boolean onBackPressed() {
        return false;
    }

    @Override
    public final boolean handleMenuItem(MenuItem item) {
        return false;
    }

    @Override
    @Nullable
    public final ChatEntry getController() {
        return null;
    }

    @Override
    public final void setItems(@NonNull ArrayList items) {
    }

    @Override
    public final void onDestroy() {
        if (paused) {
            AppServices.getLogger().trackScreen("/Accounts", null);
        }
        reloadIfPending();
    }

    @Override
    public final void updateContent() {
        // Requests a reload, then sets the localized texts; each view is null-checked because
        // dispose nulls them.
        pendingReload = true;
        reloadIfPending();
        TextFormatter formatter = AppState.getLanguageManager();
        if (emptyView != null) {
            emptyView.setText(formatter.lookupString("accounts_empty"));
        }
        if (addButton != null) {
            addButton.setContentDescription(formatter.lookupString("accounts_add"));
        }
        if (qrButton != null) {
            qrButton.setContentDescription(formatter.lookupString("accounts_scan_qr_code"));
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        if (accountsList == null) {
            return;
        }
        // Recycles the rows and detaches the adapter, so the list is empty until a reload;
        // pendingReload makes that reload happen once paused allows it.
        ContactRowBinder.recycleListView(accountsList);
        accountsList.setAdapter(null);
        pendingReload = true;
        MainActivity activity = this.activity;
        if (activity != null) {
            Drawable divider = SeldezoBaseApplication.getInstance().getDividerDrawable(false, false);
            // The scroll position is saved and restored around the divider change, so restyling
            // does not move the list.
            accountsList.savePosition();
            accountsList.setDivider(divider);
            accountsList.setDividerHeight(SeldezoBaseApplication.getListDividerHeight());
            accountsList.restorePosition();
            // Overscroll padding takes the landscape values when the activity is not in portrait.
            int top = SeldezoBaseApplication.getTopOverscroll(!activity.isPortrait());
            int bottom = SeldezoBaseApplication.getBottomOverscroll(!activity.isPortrait());
            accountsList.setBaseTopOverscroll(top);
            accountsList.setBaseBottomOverscroll(bottom);
        }
        reloadIfPending();
    }

    public final void applyScope(@Nullable AccountProvider scope) {
        if (accountsList == null) {
            return;
        }
        accountsList.setScope(scope);
    }

    @Override
    public final void onSizeChanged(View view, int width, int height) {
        // The bottom overscroll equals the button bar's new height (a 180 px bar gives 180 px), so
        // the last rows can scroll above the bar.
        ListViewEx list = accountsList;
        if (list == null) {
            return;
        }
        list.setOverscrollBottom(height);
    }

    // Handles the result of the QR code scan by signing in to the scanned account.
    @Override
    public final boolean handleActivityResult(int requestCode, Intent intent) {
        // Only request code 16 is handled; any other code, or a missing activity, returns false
        // and leaves the result for other handlers.
        if (requestCode != 16) {
            return false;
        }
        MainActivity activity = this.activity;
        if (activity == null) {
            return false;
        }
        String networkUrl = intent.getStringExtra("com.seldezo.networkUrl");
        // Set before signIn starts, so isReady is false until resetSkipReload. The callback is
        // wrapped to run on the UI thread, and the login is tagged as a QR add-account.
        skipAccountsRefresh = true;
        presenter.signIn(networkUrl, null, intent.getStringExtra("username"), intent.getStringExtra("password"),
                intent.getStringExtra("token"), ServiceKind.fromValue(intent.getStringExtra("tokenType")), false, false, false,
                CustomizationCallback.wrapOnUiThread(new AccountSignInCallback(this, activity)), LoginMode.ADD_ACCOUNT,
                new SignInContext(SignInMethod.QR));
        return true;
    }

    @Override
    public final void onFinish() {
        reloadIfPending();
        if (paused) {
            AppServices.getLogger().trackScreen("/Accounts", null);
        }
    }

    public static void refreshButtons(AccountsPanel panel) {
        panel.updateButtonVisibility();
    }

    /**
     * Package-private so other classes in this package can end the QR sign-in hold and make
     * isReady true again.
     */
    static void resetSkipReload(AccountsPanel panel) {
        panel.skipAccountsRefresh = false;
    }
}
