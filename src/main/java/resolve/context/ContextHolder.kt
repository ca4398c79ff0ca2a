/*
 * Gives a context label, which may be null.
 */
package resolve.context

import labels.Label

interface ContextHolder {
    fun getContext(): Label?
}
