package descriptors

import types.SimpleType

/**
 * A class declaration, handed in by the caller.
 */
interface ClassDescriptor : DeclarationDescriptor {
    fun getDefaultType(): SimpleType
}
