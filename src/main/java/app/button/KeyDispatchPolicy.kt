/*
 * Maps a button's key down or key up to an integer outcome from 1 to 4, using the BindingResolver
 * and the CallManager. Non-default buttons start a connection through startFrom on key down while
 * no session is active; default buttons reach startFrom only on key up. A key up during an active
 * session ends it when the button is a screen button or matches the session's source route.
 */
package app.button

import android.view.KeyEvent
import app.buttons.ButtonOrigin
import app.buttons2.KeyCodeButton
import app.channel.Channel2
import app.chat.ContactBase
import app.contacts.model.ContactAction
import app.message.CallManager

class KeyDispatchPolicy(private val controller: CallManager?,
                        private val bindings: BindingResolver
) {

    fun resolveKeyDown(button: ContactBase, event: KeyEvent?, reverse: Int): Int {
        // Both handlers resolve at button.getRank(reverse) and return 4 at once when the resolver
        // reports the press consumed.
        val rank = button.getRank(reverse)
        val kDesiredBinding = bindings.resolveBinding(button, true,
            rank)
        if (kDesiredBinding.isConsumed) {
            return 4
        }
        var desiredBinding = kDesiredBinding.binding
        val binding = desiredBinding.endpoint

        val hasActiveSession = hasActiveSession()

        // A session counts as active when the controller has an origin; a null controller means no
        // session.
        if (!button.isDefault && !hasActiveSession) {
            if (binding is Channel2 && binding.isFlag2) return 4
            if (binding == null && event != null && KeyCodeButton.isVolumeKey(event.keyCode)) return 3

            // bindings that send direct voice messages consume the key
            if (binding != null && binding.badges
                    .contains(ContactAction.DIRECT_VOICE_MESSAGE)
            ) return 4

            // startFrom is called for its effect here; whatever it returns, this branch ends with
            // 1.
            val connectionResult = controller?.startFrom(button.type, button, binding,
                desiredBinding.getLabel(), desiredBinding.getOptions())
            if (connectionResult != null) return 1

            if (event != null && KeyCodeButton.isVolumeKey(event.keyCode) && binding == null) return 1

            return 1
        }
        // unbound volume key: decide whether the system should get it
        if (event != null && KeyCodeButton.isVolumeKey(event.keyCode) && binding == null) {
            // Rank 0 is checked as a fallback with shouldAct false. E.g. a default button with no
            // session returns 1 when that fallback has an endpoint and 2 when it has none.
            val fallbackBinding = bindings.getBindingAndAct(button, 0, false)

            if (button.isDefault && (hasActiveSession
                        || fallbackBinding.endpoint != null)) {
                return 1
            }

            if (!hasActiveSession) {
                return 2
            }
        }
        return 1
    }

    fun resolveKeyUp(button: ContactBase, event: KeyEvent?, reverse: Int): Int {
        // while a session is active, a key up only dismisses it when it belongs to it
        if (controller != null) {
            val current = controller.getOrigin()
            if (current != null) {
                val connection = current.getSourceRoute()
                // Returns 1 whether or not the session was ended, so no binding is resolved while
                // one is active.
                if (button.type == ButtonOrigin.Screen || (connection != null && connection.matchesBinding(button))) {
                    controller.end()
                }
                return 1
            }
        }

        // Non-default buttons, which went through startFrom on key down, stop here with 2.
        if (!button.isDefault) return 2

        val rank = button.getRank(reverse)
        val desiredBinding = bindings.resolveBinding(
            button, true,
            rank
        )
        if (desiredBinding.isConsumed) {
            return 4
        }

        val effectiveBinding = desiredBinding.binding
        val binding = effectiveBinding.endpoint

        if (binding == null && event != null && KeyCodeButton.isVolumeKey(event.keyCode)) {
            return 3
        }

        // bindings that send direct voice messages consume the key
        if (binding != null && binding.badges.contains(ContactAction.DIRECT_VOICE_MESSAGE)) {
            return 4
        }

        val kactionErrant = controller?.startFrom(
            button.type,
            button,
            binding,
            effectiveBinding.getLabel(),
            effectiveBinding.getOptions()
        )
        if (kactionErrant != null) {
            return 1
        }

        if (event != null && KeyCodeButton.isVolumeKey(event.keyCode) && effectiveBinding.endpoint == null) {
            return 2
        }

        return 1
    }

    private fun hasActiveSession(): Boolean {
        return controller?.getOrigin() != null
    }
}
