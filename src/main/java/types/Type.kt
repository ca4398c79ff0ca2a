package types

/**
 * A type, handed in by the caller.
 */
interface Type
