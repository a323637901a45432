package com.seldezo.ui;

/**
 * How contact pictures are drawn outside the lists. The app sets none of it, so each gives the
 * default.
 */
final class UiSettings {

    private static final UiSettings instance = new UiSettings();

    static UiSettings getInstance() {
        return instance;
    }

    /**
     * Contact pictures are round.
     */
    boolean useCircularAvatars() {
        return true;
    }
}
