/*
 * Lists the button roles that getButtonFor can return.
 */
package app.buttons

enum class ButtonKind {
	Ptt1, Ptt2, Sos, Replay, Next, Previous, NextRecent, PreviousRecent, ContactSwitchMode
}
