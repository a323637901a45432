/*
 * The overlay's contact action, passed to ContactBase with TalkMode.TOGGLE and
 * ButtonOrigin.Overlay; it is never editable or a group, is always available, and its label is the
 * fixed vendor string.
 */
package app.overlay

import app.buttons.ButtonOrigin
import app.buttons.TalkMode
import app.chat.ContactBase

class OverlayToggleAction(contactId: String?, contactName:String?)
    : ContactBase(contactId,contactName,TalkMode.TOGGLE, ButtonOrigin.Overlay,true){
    private val vendor = "XOLO"
    /**
     * Rebuilds the action from the id and name, then applies copyTo to the new instance.
     */
    override fun clone(): ContactBase {
        val copy = OverlayToggleAction(contactId, contactName)
        copyTo(copy)
        return copy
    }

    override fun isEditable(): Boolean = false

    override val label: String?
        get() = vendor

    override fun isGroup(): Boolean = false

    override fun isAvailable(): Boolean = true

    override fun supportsButtons(): Boolean = true

    override fun isCompareNameAsId(): Boolean = true
}
