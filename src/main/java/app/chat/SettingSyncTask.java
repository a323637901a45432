package app.chat;

import accounts.Account2;

import app.account.AccountSource;
import app.account.AccountSetting;
import app.core2.ImageUtils;
import app.ui.AppGlobals;
import app.settings2.Action;

/**
 * When customizations are not enabled and the setting is on, marks the current user as favorite
 * and passes its nickname to the customizations.
 */
public final class SettingSyncTask implements Action {

    public SettingSyncTask(SessionManager owner, AccountSource enabledSetting) {
        this.controller = owner;
        this.enabledSetting = enabledSetting;
    }

    public final SessionManager controller;
    public final AccountSource enabledSetting;

    @Override
    public final void run() {
        // Runs only when customizations are off and the setting is true. The setting value must be
        // a non-null Boolean, or unboxing fails.
        if (!AppGlobals.getCustomizations().isEnabled()
                && (Boolean) ((AccountSetting) enabledSetting.getSetting()).getValue()) {
            Account2 account = controller.getCurrentUser();
            account.setFavorite(true);
            String name = account.getNickname();
            // The user is marked favorite even when the nickname is null or empty. Only the
            // display name update is skipped then.
            if (!ImageUtils.isEmpty(name)) {
                AppGlobals.getCustomizations().setDisplayName(name);
            }
        }
    }
}
