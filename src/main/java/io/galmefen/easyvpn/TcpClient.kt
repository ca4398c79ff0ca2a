package io.galmefen.easyvpn

import com.koushikdutta.async.AsyncServer
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread

/**
 * A TCP (or TLS) client that reads on its own thread and writes in order on another. Events reach
 * the listener on AndroidAsync's default server thread, the one TcpServer's sockets run on, so
 * that the listener never waits on a lock that a socket callback holds.
 */
open class TcpClient(private val listener: Listener) {
    @Volatile
    private var socket: Socket? = null

    /**
     * While set, the reader waits before reading the next chunk.
     */
    private var paused = false
    private val pauseLock = Object()

    private val events = AsyncServer.getDefault()

    private val writer = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())

    val isConnected: Boolean
        get() = socket?.let { it.isConnected && !it.isClosed } ?: false

    interface Listener {
        fun onConnect(socket: TcpClient)

        fun onData(socket: TcpClient, data: ByteArray)

        fun onDrain(socket: TcpClient)

        fun onEnd(socket: TcpClient, error: Throwable?)

        fun onClose(socket: TcpClient, error: Throwable?)
    }

    /**
     * Called with the new socket before it connects.
     */
    open fun onConnected(socket: Socket) = Unit

    fun connect(host: String, port: Int, ssl: Boolean) {
        thread(name = "TcpClient", isDaemon = true) { run(host, port, ssl) }
    }

    private fun run(host: String, port: Int, ssl: Boolean) {
        var error: Throwable? = null
        try {
            // Bound first, so the socket exists when onConnected protects it.
            val plain = Socket().apply { bind(InetSocketAddress(0)) }
            socket = plain
            onConnected(plain)
            plain.connect(InetSocketAddress(host, port))
            socket = if (ssl) {
                (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, host, port, true)
            } else {
                plain
            }
            events.run { listener.onConnect(this) }
            val input = requireNotNull(socket).getInputStream()
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                awaitResumed()
                val length = input.read(buffer)
                if (length < 0) break
                val chunk = buffer.copyOf(length)
                events.run { listener.onData(this, chunk) }
            }
            events.run { listener.onEnd(this, null) }
        } catch (e: Exception) {
            error = e
        } finally {
            close()
            events.run { listener.onClose(this, error) }
        }
    }

    private fun awaitResumed() = synchronized(pauseLock) {
        while (paused && socket?.isClosed == false) pauseLock.wait()
    }

    private fun setPaused(value: Boolean) = synchronized(pauseLock) {
        paused = value
        pauseLock.notifyAll()
    }

    fun send(text: String) = writeBytes(text.toByteArray())

    /**
     * Writes in call order, then reports onDrain; a failed write closes the socket.
     */
    fun writeBytes(bytes: ByteArray) {
        writer.execute {
            runCatching {
                requireNotNull(socket).getOutputStream().apply {
                    write(bytes)
                    flush()
                }
            }.onSuccess { events.post { listener.onDrain(this) } }.onFailure { close() }
        }
    }

    /**
     * Holds reading until shutdownOutput, while a chunk read from this socket is being delivered.
     */
    fun flushSocket() = setPaused(true)

    /**
     * Resumes reading once the chunk has been taken.
     */
    fun shutdownOutput() = setPaused(false)

    fun close() {
        runCatching { socket?.close() }
        setPaused(false)
    }

    companion object {
        private const val BUFFER_SIZE = 16 * 1024
    }
}
