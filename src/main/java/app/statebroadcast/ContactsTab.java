/*
 * Three tabs reported through ConnectionListener.onTabSelected, in declaration order.
 */
package app.statebroadcast;

public enum ContactsTab {
    RECENTS,
    USERS,
    CHANNELS,
}
