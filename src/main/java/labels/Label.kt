package labels

/**
 * A context label, handed in by the caller.
 */
interface Label
