/*
 * Gives a class descriptor both as a property and through a getter.
 */
package resolve.context

import descriptors.ClassDescriptor

interface ClassDescriptorHolder {
    val descriptor: ClassDescriptor

    fun getClassDescriptor(): ClassDescriptor
}
