/*
 * Holds the helpers the route tests share, and tests calls over the LAN transport. startApp saves
 * the peer as a contact and starts the service, and until polls a condition for up to 20 s.
 * assertCall takes a handshaken Session and checks that the call connects with the expected
 * direction and transport, that audio flows both ways, and that closing the link ends the call.
 * The LAN tests cover an outgoing call found through the peer's UDP beacon, and incoming calls
 * refused for a stranger and, with autoAccept off, for a contact.
 */
package jp.solvitix.disasterintercom.net

import java.io.EOFException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import jp.solvitix.disasterintercom.AppHost
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.TestPeer
import jp.solvitix.disasterintercom.call.CallStatus.CONNECTED
import jp.solvitix.disasterintercom.call.CallStatus.IDLE
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.service.IntercomService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

/** Starts IntercomService as Android would, with [peer] saved as a contact. */
fun startApp(peer: TestPeer) = run {
    Graph.repo.upsert(Contact(peer.id, peer.name))
    AppHost.grantAll()
    IntercomService.start(AppHost.app)
    // Returns the ServiceController so the caller can destroy the service.
    AppHost.startRequestedService()!!
}

fun until(what: String, ok: () -> Boolean) {
    // Each failed check sleeps 100 ms, and assertTrue with what fails the test once the 20 s
    // deadline passes.
    val end = System.currentTimeMillis() + 20_000
    while (!ok()) { assertTrue(what, System.currentTimeMillis() < end); Thread.sleep(100) }
}

/** The call on [s] is up, and audio passes both ways: the peer's frame is played, the app's microphone reaches the peer. */
fun assertCall(s: Session, incoming: Boolean, type: TransportType) {
    until("not connected") { Graph.call.state.value.status == CONNECTED }
    // Compares incoming and transport as one list, so a failure message shows both.
    assertEquals(listOf(incoming, type), Graph.call.state.value.let { listOf(it.incoming, it.transport) })
    val played = LinkedBlockingQueue<ByteArray>()
    ShadowAudioTrack.addAudioDataListener { _, b, _ -> played.add(b) }
    // A 640-byte frame of 7s sent by the peer must come out of an AudioTrack unchanged within 10
    // s.
    s.link.send(Protocol.AUDIO, ByteArray(640) { 7 })
    assertArrayEquals(ByteArray(640) { 7 }, played.poll(10, SECONDS))
    Graph.call.pttDown()
    // While PTT is down, the app must send an AUDIO frame among the next 50 frames it sends;
    // frames of other types are read and skipped.
    assertTrue("no audio", (1..50).any { s.link.read().type == Protocol.AUDIO })
    Graph.call.pttUp()
    // Closing from the peer's side must make the app return to IDLE.
    s.link.close()
    until("a broken link did not end the call") { Graph.call.state.value.status == IDLE }
}

@RunWith(RobolectricTestRunner::class)
class LanRouteTest {
    private val peer = TestPeer("PEERLAN1")
    private var service: org.robolectric.android.controller.ServiceController<IntercomService>? = null

    @After fun stop() { service?.destroy() }

    @Test fun outgoingCallFindsThePeerByBeacon() = peer.listen().use { server ->
        server.soTimeout = 10_000
        service = startApp(peer)
        // A beacon is sent on every poll until the peer table marks the peer fresh on LAN, since a
        // datagram sent before the app listens is lost.
        until("no beacon") { peer.beacon(); Graph.peers.get(peer.id).lanFresh() }
        // A null transport leaves the route to the app, which has the fresh LAN beacon to go on.
        Graph.call.startCall(Graph.repo.contact(peer.id)!!, null)
        // The app dials the peer's listening socket at its own address, and the peer answers the
        // handshake there.
        val s = peer.answer(Link.ofSocket(server.accept().apply { soTimeout = 10_000 }, TransportType.LAN))!!
        assertCall(s, false, TransportType.LAN)
    }

    @Test fun incomingCallFromAContactOnly() {
        service = startApp(peer)
        val stranger = TestPeer("STRANGER")
        var link: Link? = null
        // Retries until the app's LAN server accepts; the stranger's handshake itself succeeds.
        until("LAN server down") { link = runCatching { stranger.call()!!.link }.getOrNull(); link != null }
        // The app then drops the link, seen as EOF, because STRANGER is not a saved contact.
        assertThrows(EOFException::class.java) { link!!.read() }
        Graph.repo.autoAccept = false
        // With autoAccept off, even a saved contact's call is dropped and the call state stays
        // IDLE.
        assertThrows(EOFException::class.java) { peer.call()!!.link.read() }
        assertEquals(IDLE, Graph.call.state.value.status)
        Graph.repo.autoAccept = true
        assertCall(peer.call()!!, true, TransportType.LAN)
    }
}
