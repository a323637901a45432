/*
 * Wraps a ClassDescriptor as a BufferSlice and ClassDescriptorHolder, and returns the descriptor's
 * default type from getDefaultType. Equality and hashing come from the descriptor alone, so
 * wrappers of equal descriptors act as the same map key. Any object that is not a ClassTypeWrapper
 * compares unequal.
 */
package typecontext

import descriptors.ClassDescriptor
import types.ServerEntry

class ClassTypeWrapper(private val classDescriptor: ClassDescriptor) : BufferSlice,
    ClassDescriptorHolder {

    private val descriptor: ClassDescriptor = classDescriptor

    override fun toString(): String {
        return "Class{${classDescriptor.getDefaultType()}}"
    }

    override fun getClassDescriptor(): ClassDescriptor {
        return classDescriptor
    }

    override fun getDefaultType(): ServerEntry? {
        return classDescriptor.getDefaultType()
    }

    override fun equals(other: Any?): Boolean {
        return classDescriptor == ((other as? ClassTypeWrapper)?.classDescriptor)
    }

    override fun hashCode(): Int {
        return classDescriptor.hashCode()
    }
}
