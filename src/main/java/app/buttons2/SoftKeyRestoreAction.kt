/*
 * Callable that rebroadcasts the owner's saved soft-key labels when invoked.
 */
package app.buttons2

internal class SoftKeyRestoreAction(private val owner: SonimKeyHandler): Function0<Unit> {
    override fun invoke() = owner.restoreSoftKeys()
}
