/*
 * Checks InstallationId's equality over both fields and its string form.
 */
package firebase.installations

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class InstallationIdTest {
    @Test
    fun equalityTakesBothValuesAndTheStringNamesThem() {
        val id = InstallationId("fid-1", "token-1")

        assertEquals(InstallationId("fid-1", "token-1"), id)
        assertNotEquals(InstallationId("fid-1", "token-2"), id)
        assertNotEquals(InstallationId("fid-2", "token-1"), id)
        // Two all-null ids are equal too.
        assertEquals(InstallationId(null, null), InstallationId(null, null))
        // The string names the type FirebaseInstallationId, not the class name.
        assertEquals("FirebaseInstallationId(fid=fid-1, authToken=token-1)", id.toString())
    }
}
