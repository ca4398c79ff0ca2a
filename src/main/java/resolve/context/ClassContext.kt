/*
 * Receiver context for a class, holding its ClassDescriptor and an optional Label, while
 * ReceiverContext keeps the receiver type and parent.
 */
package resolve.context

import descriptors.ClassDescriptor
import labels.Label
import types.Type

class ClassContext(
    val classDescriptor: ClassDescriptor,
    receiverType: Type,
    private val context: Label?,
    parent: TypeHolder?,
) : ReceiverContext(receiverType, parent), ContextHolder {
    override fun getContext(): Label? = context

    override fun toString(): String = "$type: Ctx { $classDescriptor }"
}
