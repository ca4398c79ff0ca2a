/*
 * Wraps a ClassDescriptor as a TypeHolder whose type is the descriptor's default type, and links
 * to a canonical holder that falls back to itself.
 */
package resolve.context

import descriptors.ClassDescriptor
import types.SimpleType

open class ClassTypeHolder(private val classDescriptor: ClassDescriptor, other: ClassTypeHolder?) : TypeHolder, ClassDescriptorHolder {
    // Without an explicit original the holder refers to itself
    val canonical: ClassTypeHolder = other ?: this
    override val descriptor: ClassDescriptor = classDescriptor

    override val type: SimpleType
        get() = classDescriptor.getDefaultType()

    /**
     * Equality and hash use only the descriptor, so two holders with different canonical links
     * still compare equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return classDescriptor == (other as? ClassTypeHolder)?.classDescriptor
    }

    override fun hashCode(): Int {
        return classDescriptor.hashCode()
    }

    final override fun getClassDescriptor(): ClassDescriptor {
        return classDescriptor
    }

    override fun toString(): String {
        return "Class{" + type + "}"
    }
}
