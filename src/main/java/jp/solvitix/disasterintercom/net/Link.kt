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
import org.json.JSONObject

class Link(
    val type: TransportType,
    input: InputStream,
    output: OutputStream,
    private val closer: () -> Unit,
    val remote: String
) {
    private val din = DataInputStream(BufferedInputStream(input, 16 * 1024))
    private val dout = DataOutputStream(BufferedOutputStream(output, 16 * 1024))

    @Volatile var closed = false
        private set

    fun send(type: Int, payload: ByteArray = EMPTY, len: Int = payload.size) {
        synchronized(dout) {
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
        if (n < 0 || n > 1_048_576) throw IOException("bad frame length $n")
        val b = ByteArray(n)
        din.readFully(b)
        return Frame(t, b)
    }

    fun close() {
        if (closed) return
        closed = true
        runCatching { closer() }
    }

    companion object {
        val EMPTY = ByteArray(0)

        fun ofSocket(s: Socket, type: TransportType): Link {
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
