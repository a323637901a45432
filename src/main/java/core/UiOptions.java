package core;

/**
 * Options of the contact lists' look. The app sets none of them, so each gives the default.
 */
public final class UiOptions {

    private static final UiOptions instance = new UiOptions();

    public static UiOptions getInstance() {
        return instance;
    }

    /**
     * The notifications row shows even with no alerts.
     */
    public boolean hideEmptyNotifications() {
        return false;
    }
}
