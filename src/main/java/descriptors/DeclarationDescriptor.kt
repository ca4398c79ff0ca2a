package descriptors

/**
 * A declaration, handed in by the caller.
 */
interface DeclarationDescriptor
