package io.galmefen.easyvpn

import com.koushikdutta.async.AsyncNetworkSocket
import com.koushikdutta.async.AsyncSocket
import com.koushikdutta.async.ByteBufferList
import com.koushikdutta.async.DataEmitter
import com.koushikdutta.async.Util
import java.net.InetSocketAddress

/**
 * Wraps the socket and wires its data, close and end callbacks to whatever listener is set; events
 * arriving while listener is null are dropped.
 */
class TcpSocket internal constructor(private val socket: AsyncSocket) {

    var listener: SocketListener? = null

    /**
     * Null whenever the wrapped socket is not an AsyncNetworkSocket.
     */
    val remoteAddress: InetSocketAddress? get() = socketImpl?.remoteAddress

    private val socketImpl by lazy { socket as? AsyncNetworkSocket }


    init {
        socket.pause()
        socket.setDataCallback(this::onData)
        socket.setClosedCallback(this::notifyClosed)
        socket.setEndCallback(this::notifyEnd)
    }

    fun writeString(data: String) =
        writeBytes(data.toByteArray())

    fun writeBytes(data: ByteArray) {
        // handleDrain is the write completion; its error is ignored, so onDrain fires even after a
        // failed write.
        Util.writeAll(socket, data, ::handleDrain)
    }

    private fun notifyClosed(error: Throwable?) =
        listener?.onClose(this, error)

    private fun notifyEnd(error: Throwable?) =
        listener?.onEnd(this, error)

    private fun onData(emitter: DataEmitter?, data: ByteBufferList?) {
        // A null chunk returns early and never reaches the listener.
        listener?.onData(this, data?.allByteArray ?: return)
    }

    private fun handleDrain(error: Exception?) =
        listener?.onDrain(this)

    /**
     * These return false instead of throwing when the underlying call fails.
     */
    fun close(): Boolean = runCatching { socket.close() }.isSuccess

    fun startSocket(): Boolean = runCatching { socket.pause() }.isSuccess

    fun stopSocket(): Boolean = runCatching { socket.resume() }.isSuccess

    fun isOpen() = socket.isOpen

    interface SocketListener {
        fun onDrain(socket: TcpSocket)

        fun onClose(socket: TcpSocket, error: Throwable?)

        fun onData(socket: TcpSocket, data: ByteArray)

        fun onEnd(socket: TcpSocket, error: Throwable?)
    }
}
