/*
 * An UploadHandle that also exposes a ClassDescriptor.
 */
package typecontext

import descriptors.ClassDescriptor

interface ClassDescriptorHolder : UploadHandle {
    fun getClassDescriptor(): ClassDescriptor
}
