package types

/**
 * A type without further structure, such as a class's default type.
 */
interface SimpleType : Type
