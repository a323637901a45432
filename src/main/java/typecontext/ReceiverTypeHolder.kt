/*
 * An UploadHandle that also exposes a receiver ServerEntry type.
 */
package typecontext

import types.ServerEntry

interface ReceiverTypeHolder : UploadHandle {
    fun getReceiverType(): ServerEntry
}
