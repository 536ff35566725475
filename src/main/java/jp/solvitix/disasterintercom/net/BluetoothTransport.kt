/*
 * Links devices over insecure RFCOMM under one fixed service UUID, acting as both server and
 * client. start runs a daemon thread that listens and hands each accepted socket to onInbound as a
 * Link, re-creating the server socket after errors. stop clears running and closes the server
 * socket, which makes the blocked accept throw and ends the thread. open dials a contact's
 * btAddress directly with no discovery, bounds the connect by connectTimeoutMs, then runs
 * Handshake to obtain a Session. isEnabled needs both an enabled adapter and Perms.bluetooth.
 */
package jp.solvitix.disasterintercom.net

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.util.UUID
import jp.solvitix.disasterintercom.Perms
import jp.solvitix.disasterintercom.data.Contact
import kotlin.concurrent.thread

/**
 * Bluetooth Classic (RFCOMM) による端末間リンク。
 *
 * - 固定 UUID でサーバ受信 + クライアント接続。
 * - 接続先は Contact の btAddress を使う（発見フェーズを挟まず接続）。
 * - Bluetooth 未許可・無効時は何もしない（isEnabled=false）。
 */
@SuppressLint("MissingPermission") // 権限は Perms.bluetooth で確認する
class BluetoothTransport(
    private val ctx: Context,
    private val onInbound: (Link) -> Unit,
) : Transport {
    override val type = TransportType.BLUETOOTH
    override val connectTimeoutMs: Long = 12_000

    private val adapter: BluetoothAdapter? =
        ctx.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Volatile because the server thread reads these while stop writes them from another thread.
     */
    @Volatile private var running = false
    @Volatile private var server: BluetoothServerSocket? = null

    val isEnabled: Boolean
        get() = adapter?.isEnabled == true && Perms.bluetooth(ctx)

    /** 既にペアリング済みの端末。 */
    fun bondedDevices(): List<BluetoothDevice> {
        if (!isEnabled) return emptyList()
        return runCatching { adapter!!.bondedDevices.toList() }.getOrDefault(emptyList())
    }

    override fun isAvailable(contact: Contact): Boolean =
        contact.btAddress != null && isEnabled

    override fun start() {
        // Returns without setting running when there is no adapter or permission, so a later call
        // can start the server.
        if (running || adapter == null || !Perms.bluetooth(ctx)) return
        running = true
        thread(isDaemon = true, name = "bt-server") {
            while (running) {
                // If the adapter is switched off while running, the loop polls every 3 s instead
                // of exiting.
                if (!isEnabled) { Thread.sleep(3_000); continue }
                try {
                    val ss = adapter!!.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID)
                    server = ss
                    while (running) {
                        val s = ss.accept()
                        // onInbound runs on the server thread, so the next accept waits until it
                        // returns.
                        onInbound(linkOf(s))
                    }
                } catch (_: Exception) {
                    // After any error the server socket is closed; if stop caused it the thread
                    // ends, otherwise it retries after 2 s.
                    runCatching { server?.close() }
                    if (!running) return@thread
                    Thread.sleep(2_000)
                }
            }
        }
    }

    override fun stop() {
        running = false
        runCatching { server?.close() }
    }

    override suspend fun open(contact: Contact, me: Hello): Session? {
        val addr = contact.btAddress ?: return null
        val a = adapter ?: return null
        if (!isEnabled) return null
        val dev = runCatching { a.getRemoteDevice(addr) }.getOrNull() ?: return null
        runCatching { a.cancelDiscovery() } // 発見処理を止めてから接続する
        val sock = runCatching { dev.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID) }.getOrNull()
            ?: return null
        // connect blocks; on timeout the socket is closed so the blocked call gives up. Any result
        // other than true, including null, counts as not connected.
        val connected = blockingWithTimeout(
            connectTimeoutMs,
            onTimeout = { sock.close() },
        ) { sock.connect(); true } == true
        if (!connected) { runCatching { sock.close() }; return null }
        // The handshake gets 15 s here on top of Handshake's own 10 s timer that closes the link.
        return blockingWithTimeout(
            15_000,
            onTimeout = {},
            block = { Handshake.perform(linkOf(sock), me) },
        )
    }

    /**
     * remote falls back to "?" when the socket reports no device address.
     */
    private fun linkOf(s: BluetoothSocket): Link = Link(
        type = type,
        input = s.inputStream,
        output = s.outputStream,
        closer = { s.close() },
        remote = s.remoteDevice?.address ?: "?",
    )

    companion object {
        const val SERVICE_NAME = "DisasterIntercom"
        // 固定のサービス UUID
        val SERVICE_UUID: UUID = UUID.fromString("6c1f2a3e-8d4b-4c2e-9f61-0b7e5d9a4c11")
    }
}
