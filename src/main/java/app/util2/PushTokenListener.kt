package app.util2

/**
 * Listener that a Controller (the push token store) takes through addListener/removeListener.
 * No caller invokes a member of it.
 */
interface PushTokenListener
