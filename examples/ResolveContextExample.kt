/*
 * Builds a class context, a declaration context and two chained ClassTypeHolder objects from small
 * local implementations, then prints them along with an InstallationId.
 */
package examples

import descriptors.ClassDescriptor
import descriptors.DeclarationDescriptor
import firebase.installations.InstallationId
import labels.Label
import org.junit.Test
import resolve.context.ClassContext
import resolve.context.ClassTypeHolder
import resolve.context.DeclarationContext
import types.SimpleType

/**
 * Plays a caller of resolve.context, with its own small descriptor, type and label objects.
 * Start it with: mvn -B test -Dtest=ResolveContextExample
 */
class ResolveContextExample {
    /**
     * One class serves as type, label and declaration descriptor, so any text can fill each of
     * those parameters.
     */
    private class Name(private val text: String) : SimpleType, Label, DeclarationDescriptor {
        override fun toString() = text
    }

    private class ClassOf(private val name: String) : ClassDescriptor {
        override fun getDefaultType(): SimpleType = Name(name)
        override fun toString() = "class $name"
    }

    @Test
    fun run() {
        val user = ClassOf("User")
        val classContext = ClassContext(user, user.getDefaultType(), Name("@outer"), null)
        val declarationContext = DeclarationContext(Name("fun User.greet()"), Name("User"), null, classContext)
        val holder = ClassTypeHolder(user, null)
        // The second holder names the first as its parent; the printout shows whether equality
        // takes that parent into account.
        val copy = ClassTypeHolder(user, holder)

        println("ClassContext: $classContext (label ${classContext.getContext()})")
        println("DeclarationContext: $declarationContext")
        println("Holders: $holder and $copy, equal: ${holder == copy}")
        println("InstallationId: ${InstallationId("fid-1", "auth-token-1")}")
    }
}
