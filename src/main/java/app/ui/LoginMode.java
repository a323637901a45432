/*
 * Modes of a login flow: normal, reconnect, new account or added account.
 */
package app.ui;

public enum LoginMode {
    NORMAL,
    RECONNECT,
    NEW_ACCOUNT,
    ADD_ACCOUNT,
}
