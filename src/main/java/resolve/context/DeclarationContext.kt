/*
 * Receiver context for any declaration, exposing its DeclarationDescriptor and an optional Label,
 * while ReceiverContext keeps the receiver type and parent.
 */
package resolve.context

import descriptors.DeclarationDescriptor
import labels.Label
import types.Type

class DeclarationContext(
    private val declarationDescriptor: DeclarationDescriptor,
    receiverType: Type,
    private val context: Label?,
    parent: TypeHolder?,
) : ReceiverContext(receiverType, parent), ContextHolder {
    override fun getContext(): Label? = context

    fun getDeclarationDescriptor(): DeclarationDescriptor = declarationDescriptor

    override fun toString(): String = "Cxt { $declarationDescriptor }"
}
