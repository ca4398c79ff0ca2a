// Stand-in for the device's VPN interface, which Robolectric does not have: a shadow of
// VpnService.Builder that keeps what the builder is given and whose establish() opens a file,
// starting with pendingInput, as the interface. Other Builder calls run as Android writes them.
package io.galmefen.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    lateinit var realBuilder: VpnService.Builder

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()
    var session: String? = null
    var interfaceFile: File? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = realBuilder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = realBuilder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = realBuilder.also { allowedApps += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = realBuilder.also { disallowedApps += packageName }

    @Implementation
    fun setSession(session: String): VpnService.Builder = realBuilder.also { this.session = session }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", ".bin").apply { deleteOnExit(); writeBytes(pendingInput) }
        interfaceFile = file
        last = this
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /**
         * The builder of the last interface established.
         */
        @JvmStatic
        var last: ShadowVpnServiceBuilder? = null

        /**
         * What the apps have sent when the next interface is established.
         */
        @JvmStatic
        var pendingInput = ByteArray(0)

        @JvmStatic
        @Resetter
        fun reset() {
            last = null
            pendingInput = ByteArray(0)
        }
    }
}
