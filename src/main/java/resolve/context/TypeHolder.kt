package resolve.context

import types.Type

/**
 * Anything that stands for a type.
 */
interface TypeHolder {
    val type: Type
}
