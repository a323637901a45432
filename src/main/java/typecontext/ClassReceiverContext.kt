/*
 * A SettingsContext created with no upload handle; its private class descriptor appears only in
 * toString, after getDefaultType.
 */
package typecontext

import descriptors.ClassDescriptor
import types.ServerEntry

class ClassReceiverContext(
    private val classDescriptor: ClassDescriptor,
    receiverType: ServerEntry,
) : SettingsContext(receiverType, null), BufferSlice {

    override fun toString(): String {
        return "${getDefaultType()}: Ctx { $classDescriptor }"
    }
}
