package io.galmefen.easyvpn

import y4.C_2
import java.net.InetSocketAddress

/**
 * Wraps the socket and wires its data, close and end callbacks to whatever listener is set; events
 * arriving while listener is null are dropped.
 */
class TcpSocket internal constructor(private val socket: y4.o_2) {

    var listener: SocketListener? = null

    /**
     * Null whenever the wrapped socket is not a y4.a_2, since SocketProvider uses a safe cast.
     */
    val remoteAddress: InetSocketAddress? get() = socketImpl?.n()

    private val socketImpl by lazy(SocketProvider())


    init {
        socket.c()
        socket.f(this::onData)
        socket.h(this::notifyClosed)
        socket.j(this::notifyEnd)
    }

    fun writeString(data: String) =
        writeBytes(data.toByteArray())

    fun writeBytes(data: ByteArray) {
        // handleDrain is the write completion; its error is ignored, so onDrain fires even after a
        // failed write.
        C_2.c(socket, data, ::handleDrain)
    }

    private fun notifyClosed(error: Throwable?) =
        listener?.onClose(this, error)

    private fun notifyEnd(error: Throwable?) =
        listener?.onEnd(this, error)

    private fun onData(emitter: y4.v_2?, data: y4.t_2?) {
        // A null chunk returns early and never reaches the listener.
        listener?.onData(this, data?.k() ?: return)
    }

    private fun handleDrain(error: Exception?) =
        listener?.onDrain(this)

    /**
     * These return false instead of throwing when the underlying call fails.
     */
    fun close(): Boolean = runCatching { socket.close() }.isSuccess

    fun startSocket(): Boolean = runCatching { socket.c() }.isSuccess

    fun stopSocket(): Boolean = runCatching { socket.b() }.isSuccess

    fun isOpen() = socket.isOpen

    interface SocketListener {
        fun onDrain(socket: TcpSocket)

        fun onClose(socket: TcpSocket, error: Throwable?)

        fun onData(socket: TcpSocket, data: ByteArray)

        fun onEnd(socket: TcpSocket, error: Throwable?)
    }

    private inner class SocketProvider : () -> y4.a_2? {
        override fun invoke(): y4.a_2? = socket as? y4.a_2
    }
}
