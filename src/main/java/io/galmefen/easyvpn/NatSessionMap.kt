package io.galmefen.easyvpn

import java.util.concurrent.ConcurrentHashMap

/**
 * Sessions by local port, shared by the packet thread and the server thread.
 */
object NatSessionMap {
    private val sessions = ConcurrentHashMap<Int, NatSession>()

    operator fun get(port: Int): NatSession? = sessions[port]

    operator fun set(port: Int, session: NatSession) {
        sessions[port] = session
    }
}
