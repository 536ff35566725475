package jp.solvitix.disasterintercom

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import jp.solvitix.disasterintercom.net.Handshake
import jp.solvitix.disasterintercom.net.Hello
import jp.solvitix.disasterintercom.net.LanTransport
import jp.solvitix.disasterintercom.net.Link
import jp.solvitix.disasterintercom.net.Protocol
import jp.solvitix.disasterintercom.net.Session
import jp.solvitix.disasterintercom.net.TransportType
import org.json.JSONObject

/** A second phone on this machine at [ip]: speaks Link frames and Hello like the app does. */
class TestPeer(val id: String, val name: String = "Peer", val ip: String = "127.0.0.2") {
    val hello get() = Hello(id, name, 35.0, 139.0)

    /** Handshakes on [link] as this phone. */
    fun answer(link: Link): Session? = Handshake.perform(link, hello)

    /** A LAN beacon from this phone to the app, as LanTransport sends them. */
    fun beacon() = DatagramSocket(InetSocketAddress(ip, 0)).use { s ->
        val b = JSONObject().put("t", LanTransport.BEACON_TAG).put("id", id).put("name", name)
            .put("lat", hello.lat).put("lon", hello.lon).toString().toByteArray()
        s.send(DatagramPacket(b, b.size, InetAddress.getByName("127.0.0.1"), LanTransport.BEACON_PORT))
    }

    /** Listens where the app calls this phone over LAN. */
    fun listen(): ServerSocket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(ip, LanTransport.TCP_PORT)) }

    /** Calls the app over LAN from this phone's address. */
    fun call(): Session? {
        val s = Socket().apply { soTimeout = 10_000; bind(InetSocketAddress(ip, 0)); connect(InetSocketAddress("127.0.0.1", LanTransport.TCP_PORT), 3000) }
        return answer(Link.ofSocket(s, TransportType.LAN))
    }

    /** A link to the relay stub on [port]; reads give up after 10 s. */
    fun relay(port: Int) = Link.ofSocket(Socket().apply { soTimeout = 10_000; connect(InetSocketAddress("127.0.0.1", port), 3000) }, TransportType.INTERNET)

    /** Registers with the relay as RelayTransport does; returns the control link that RINGs come on. */
    fun register(port: Int) = relay(port).apply { sendJson(Protocol.REG, JSONObject().put("id", id).put("lat", hello.lat).put("lon", hello.lon)) }

    /** Answers the next RING on [control] as RelayTransport does: JOIN with its session, then Hello. */
    fun answerRing(control: Link, port: Int): Session? {
        val session = JSONObject(String(control.read().payload)).getString("session")
        return answer(relay(port).apply { sendJson(Protocol.JOIN, JSONObject().put("id", id).put("session", session)) })
    }

    /** Calls [target] through the relay as RelayTransport.open does. */
    fun callRelay(target: String, port: Int) = answer(relay(port).apply {
        sendJson(Protocol.JOIN, JSONObject().put("id", id).put("session", UUID.randomUUID().toString()).put("target", target))
    })
}
