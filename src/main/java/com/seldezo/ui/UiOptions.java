package com.seldezo.ui;

/**
 * Options of the contact lists' look. The app sets none of them, so each gives the default.
 */
final class UiOptions {

    private static final UiOptions instance = new UiOptions();

    static UiOptions getInstance() {
        return instance;
    }

    /**
     * The notifications row shows even with no alerts.
     */
    boolean hideEmptyNotifications() {
        return false;
    }
}
