/*
 * Single-value enum used as the optional kind in Navigator.navigate.
 */
package app.navigation

enum class NotificationKind { NOTIFICATION }
