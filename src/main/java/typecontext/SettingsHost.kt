/*
 * A SettingsContext carrying a ContextValue and an optional upload handle; only toString reads the
 * value.
 */
package typecontext

import descriptors.ContextValue
import types.ServerEntry

class SettingsHost(
    private val value: ContextValue,
    receiverType: ServerEntry,
    uploadHandle: UploadHandle?,
) : SettingsContext(receiverType, uploadHandle), BufferSlice {


    override fun toString(): String {
        return "Cxt { $value }"
    }

}
