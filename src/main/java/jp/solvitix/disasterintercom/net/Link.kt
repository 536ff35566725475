/*
 * Frames a byte stream as messages made of a one-byte type, a four-byte big-endian length and the
 * payload, and wraps TCP sockets as such links. blockingWithTimeout runs a blocking call on the IO
 * dispatcher with a timer that fires a callback if the call overruns.
 */
package jp.solvitix.disasterintercom.net

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.timerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Link(
    val type: TransportType,
    input: InputStream,
    output: OutputStream,
    private val closer: () -> Unit,
    val remote: String
) {
    /**
     * Both streams are buffered at 16 KiB, and send flushes after each frame so it is not held in
     * the buffer.
     */
    private val din = DataInputStream(BufferedInputStream(input, 16 * 1024))
    private val dout = DataOutputStream(BufferedOutputStream(output, 16 * 1024))

    @Volatile var closed = false
        private set

    fun send(type: Int, payload: ByteArray = EMPTY, len: Int = payload.size) {
        // Locking on dout keeps frames from concurrent senders from interleaving; read takes no
        // lock.
        synchronized(dout) {
            // Only the low 8 bits of type are written, and len may be smaller than payload.size to
            // send a prefix, e.g. len 3 sends the first three bytes.
            dout.writeByte(type); dout.writeInt(len)
            if (len > 0) dout.write(payload, 0, len)
            dout.flush()
        }
    }

    fun sendJson(type: Int, json: JSONObject) = send(type, json.toString().toByteArray(Charsets.UTF_8))

    /** 次のフレームを読む。入力が途切れたら EOFException を投げる */
    fun read(): Frame {
        val t = din.readUnsignedByte()
        val n = din.readInt()
        // The length is checked before allocating, so a corrupt header cannot force a huge array;
        // a length of 0 yields an empty payload.
        if (n < 0 || n > Protocol.MAX_PAYLOAD) throw IOException("bad frame length $n")
        val b = ByteArray(n)
        din.readFully(b)
        return Frame(t, b)
    }

    fun close() {
        // Once closed is set, later calls do nothing, and exceptions from closer are swallowed.
        if (closed) return
        closed = true
        runCatching { closer() }
    }

    companion object {
        val EMPTY = ByteArray(0)

        fun ofSocket(s: Socket, type: TransportType): Link {
            // Nagle's algorithm is disabled so that small frames go out as soon as they are
            // flushed.
            s.tcpNoDelay = true
            return Link(type, s.getInputStream(), s.getOutputStream(), { s.close() }, s.inetAddress?.hostAddress ?: "?")
        }

        fun tcp(host: String, port: Int, timeoutMs: Int, type: TransportType): Link? =
            try {
                val s = Socket()
                s.connect(InetSocketAddress(host, port), timeoutMs)
                ofSocket(s, type)
            } catch (e: Exception) { null }
    }
}

/**
 * [block] を IO スレッドで実行し、[timeoutMs] 経過しても終わっていなければ [onTimeout] を呼ぶ。
 * [block] 自体は中断しない。[block] の例外は null として返す。
 */
suspend fun <T> blockingWithTimeout(timeoutMs: Long, onTimeout: () -> Unit, block: () -> T?): T? =
    withContext(Dispatchers.IO) {
        val done = AtomicBoolean(false)
        val timer = Timer(true).apply {
            // The timer is a daemon, so it never keeps the process alive. The done check skips
            // onTimeout when the block finished just before the timer fired.
            schedule(timerTask { if (!done.get()) runCatching { onTimeout() } }, timeoutMs)
        }
        // The finally step runs on every path, so onTimeout can fire only if block is still
        // running after timeoutMs.
        try {
            block()
        } catch (e: Exception) {
            null
        } finally {
            done.set(true)
            timer.cancel()
        }
    }
