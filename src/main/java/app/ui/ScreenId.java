package app.ui;

/**
 * Where the user opened a conversation or contact from.
 */
public enum ScreenId {
    None,
    Recents,
    Contacts,
    Channels,
    ChannelUserList,
    History,
    ChannelSelector,
    Accessory,
    CarMode,
    Emergency,
    Link,
    MessageManager,
    PushNotification,
    Widget,
    Profile
}
