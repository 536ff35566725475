/*
 * Finds peers on the local network by exchanging JSON UDP beacons, and carries sessions over TCP.
 * start launches three daemon threads: a TCP acceptor that hands each incoming socket to onInbound
 * as a Link, a beacon receiver that records each sender's address and location in the
 * PeerDirectory, and a beacon sender that broadcasts this device's identity every three seconds.
 * open later looks up the recorded address, dials it and passes the link to Handshake.perform.
 * Every loop checks the shared running flag, which stop clears before closing the sockets that the
 * loops block on.
 */
package jp.solvitix.disasterintercom.net

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.data.PeerDirectory
import org.json.JSONObject

class LanTransport(
    private val ctx: Context,
    private val peers: PeerDirectory,
    private val me: () -> Hello,
    private val onInbound: (Link) -> Unit
) : Transport {
    override val type = TransportType.LAN
    override val connectTimeoutMs = 6_000L

    /**
     * Depends on the directory's LAN entry for the contact, which handleBeacon refreshes through
     * updateLan.
     */
    override fun isAvailable(contact: Contact): Boolean = peers.get(contact.id).lanFresh()

    /**
     * Volatile because start and stop write it on the caller's thread while the three worker loops
     * read it.
     */
    @Volatile private var running = false
    private var serverSocket: ServerSocket? = null
    private var udp: DatagramSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    override fun start() {
        // A second start while running does nothing, so the threads are not launched twice.
        if (running) return
        running = true

        // ビーコン受信のためにマルチキャストロックを取得する
        multicastLock = (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("intercom-beacon")?.apply { setReferenceCounted(false); acquire() }

        // --- TCPサーバー（繋がって来る側）。再起動可能 ---
        thread(name = "lan-server", isDaemon = true) {
            while (running) {
                try {
                    // reuseAddress lets the port be bound again right after a previous server
                    // socket closed, which the restart loop relies on.
                    val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(TCP_PORT)) }
                    serverSocket = ss
                    while (running) {
                        val s = ss.accept()
                        // 192.168.49.x からの接続はWi-Fi Direct経由として扱う
                        val type = if (s.inetAddress?.hostAddress?.startsWith("192.168.49.") == true) {
                            TransportType.WIFI_DIRECT
                        } else {
                            TransportType.LAN
                        }
                        onInbound(Link.ofSocket(s, type))
                    }
                } catch (e: Exception) {
                    // Accept failures end up here, including the one caused when stop closes the
                    // socket; while still running, the server is rebuilt after two seconds,
                    // otherwise the outer loop exits.
                    runCatching { serverSocket?.close() }
                    if (running) Thread.sleep(2000)
                }
            }
        }
        // --- UDP受信（ビーコン聞く）。再起動可能 ---
        thread(name = "lan-beacon-rx", isDaemon = true) {
            while (running) {
                try {
                    // Created unbound so that reuseAddress and broadcast are set before bind;
                    // sendBeacon sends through this same socket.
                    val sock = DatagramSocket(null).apply { reuseAddress = true; broadcast = true; bind(InetSocketAddress(BEACON_PORT)) }
                    udp = sock
                    // The buffer is reused for every packet, and each one is decoded using only
                    // its own length; datagrams over 1024 bytes are cut off.
                    val buf = ByteArray(1024)
                    while (running) {
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        handleBeacon(String(pkt.data, 0, pkt.length), pkt.address)
                    }
                } catch (e: Exception) {
                    runCatching { udp?.close() }
                    if (running) Thread.sleep(2000)
                }
            }
        }
        // --- UDP送信（ビーコン流す）。3秒間隔 ---
        thread(name = "lan-beacon-tx", isDaemon = true) {
            // Exceptions from sendBeacon are swallowed, so a failed send never ends the loop.
            while (running) { runCatching { sendBeacon() }; Thread.sleep(3_000) }
        }
    }

    override fun stop() {
        // The flag is cleared first, so loops woken by the closed sockets exit instead of
        // rebuilding them.
        running = false
        runCatching { serverSocket?.close() }
        runCatching { udp?.close() }
        runCatching { multicastLock?.release() }
    }

    override suspend fun open(contact: Contact, me: Hello): Session? {
        val info = peers.get(contact.id)
        // A stale entry gives a null ip, so no connection is attempted and open returns null.
        val ip = if (info.lanFresh()) info.lanIp else null
        // With the 6 000 ms connect timeout the budget comes to 16 000 ms.
        return ip?.let {
            // 接続タイムアウトにハンドシェイク分の余裕を上乗せする
            blockingWithTimeout(connectTimeoutMs + 10_000, {}) { openSession(it, me) }
        }
    }

    private fun openSession(ip: String, me: Hello): Session? {
        // Returns null when the TCP connect fails within connectTimeoutMs; outbound links are
        // always tagged LAN, whereas inbound ones may be WIFI_DIRECT.
        val link = Link.tcp(ip, TCP_PORT, timeoutMs = connectTimeoutMs.toInt(), TransportType.LAN) ?: return null
        return Handshake.perform(link, me)
    }

    /**
     * Drops non-JSON datagrams, datagrams without the beacon tag, blank ids and this device's own
     * beacons.
     */
    private fun handleBeacon(text: String, from: InetAddress) {
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (o.optString("t") != BEACON_TAG) return
        val id = o.optString("id")
        if (id.isBlank() || id == me().id) return
        val ip = from.hostAddress ?: return
        // The peer's LAN address is taken from the datagram's source address, not from the
        // payload.
        peers.updateLan(id, ip)
        if (o.has("lat") && o.has("lon")) {
            peers.updateLocation(id, o.getDouble("lat"), o.getDouble("lon"))
        }
    }

    private fun sendBeacon() {
        // Until the receiver thread has bound udp, each tick sends nothing.
        val sock = udp ?: return
        val h = me()
        val msg = JSONObject().apply {
            put("t", BEACON_TAG); put("id", h.id); put("name", h.name)
            if (h.lat != null && h.lon != null) { put("lat", h.lat); put("lon", h.lon) }
        }.toString().toByteArray()
        // Each target is tried on its own, so one unresolvable or unreachable address does not
        // stop the rest.
        for (addr in BROADCASTS) {
            runCatching {
                sock.send(DatagramPacket(msg, msg.size, InetAddress.getByName(addr), BEACON_PORT))
            }
        }
    }

    companion object {
        /**
         * TCP sessions and UDP beacons use fixed ports shared by every device.
         */
        const val TCP_PORT = 50505
        const val BEACON_PORT = 50506
        const val BEACON_TAG = "DIB1"
        // ビーコンの送信先: 限定ブロードキャストと 192.168.43.255 / 192.168.49.255 のサブネット宛て。
        // システムプロパティ lan.broadcasts（カンマ区切り）で置き換えられる
        val BROADCASTS = System.getProperty("lan.broadcasts")?.split(",")
            ?: listOf("255.255.255.255", "192.168.43.255", "192.168.49.255")
    }
}
