package resolve.context

import types.Type

/**
 * A receiver: its type, and the holder it is nested in, if any.
 */
abstract class ReceiverContext(
    private val receiverType: Type,
    val parent: TypeHolder?,
) : TypeHolder {
    override val type: Type get() = receiverType
}
