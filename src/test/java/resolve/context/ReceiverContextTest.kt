/*
 * Checks how the receiver context types print and hand back their context, and that
 * ClassTypeHolder takes a canonical holder while basing equality and hash on the descriptor it
 * wraps, not on the canonical one.
 */
package resolve.context

import descriptors.ClassDescriptor
import descriptors.DeclarationDescriptor
import labels.Label
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import types.SimpleType

class ReceiverContextTest {
    /**
     * Implements all three interfaces with nothing but a name, so one object can stand for a type,
     * a label or a descriptor, and assertions can compare printed forms.
     */
    private class Named(val name: String) : SimpleType, Label, DeclarationDescriptor {
        override fun toString() = name
    }

    /**
     * Keeps default identity equality, so two ClassOf("A") are different descriptors even though
     * they share a name.
     */
    private class ClassOf(val name: String) : ClassDescriptor {
        override fun getDefaultType(): SimpleType = Named(name)
        override fun toString() = "class $name"
    }

    @Test
    fun contextsPrintTheirTypeAndDescriptor() {
        val descriptor = ClassOf("A")
        val label = Named("label")
        val classContext = ClassContext(descriptor, Named("A"), label, null)
        val declarationContext = DeclarationContext(Named("fun f"), Named("B"), null, classContext)

        assertEquals("A: Ctx { class A }", classContext.toString())
        assertEquals("Cxt { fun f }", declarationContext.toString())
        assertSame(label, classContext.getContext())
        assertEquals(null, declarationContext.getContext())
        assertEquals("B", declarationContext.type.toString())
    }

    @Test
    fun classTypeHoldersAreEqualByDescriptor() {
        val descriptor = ClassOf("A")
        val original = ClassTypeHolder(descriptor, null)
        val copy = ClassTypeHolder(descriptor, original)

        assertSame(original, original.canonical)
        assertSame(original, copy.canonical)
        assertEquals(original, copy)
        assertEquals(original.hashCode(), copy.hashCode())
        assertNotEquals(original, ClassTypeHolder(ClassOf("A"), original))
        assertEquals("Class{A}", copy.toString())
        assertSame(descriptor, copy.getClassDescriptor())
    }
}
