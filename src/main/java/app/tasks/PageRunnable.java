package app.tasks;

import com.seldezo.ui.HomeTabsPage;

/**
 * A home page update posted to the UI thread, chosen by kind. Kind 3 follows the status setting,
 * which decides whether the users page counts pending requests: that page is updated again.
 */
public final class PageRunnable implements Runnable {
    public final HomeTabsPage page;
    public final int kind;

    public PageRunnable(HomeTabsPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 3) {
            HomeTabsPage.onUsersSettingChanged(page);
        }
    }
}
