/*
 * Tests calls through a relay server run as a separate java process on port 50600. Before each
 * test it waits for the relay to accept, points the app at it, starts the service, and waits until
 * the app's own location query succeeds, which shows the app has registered. In one test the app
 * calls out after the peer registers and its location query finds the peer. In the other, the peer
 * JOINs naming the app as target, so the call arrives as incoming.
 */
package jp.solvitix.disasterintercom.net

import java.net.Socket
import java.util.concurrent.TimeUnit.SECONDS
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.TestPeer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayRouteTest {
    private val port = 50600
    private val peer = TestPeer("PEERREL1")
    /**
     * Started when the test instance is built, and JUnit builds one instance per test, so every
     * test gets its own relay process, which stop destroys and awaits.
     */
    private val relay = ProcessBuilder("java", "stubs/relay/RelayServer.java", "$port")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    private val service by lazy { startApp(peer) }

    @Before fun start() {
        until("relay down") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        // relayHost is set before service is first touched, so the app connects to this stub.
        Graph.repo.relayHost = "127.0.0.1"
        service
        until("app not registered") { runBlocking { Graph.relay.queryLocation(Graph.repo.myId) } }
    }

    @After fun stop() {
        service.destroy()
        relay.destroy()
        relay.waitFor(10, SECONDS)
    }

    @Test fun outgoingCallAfterLocq() {
        val control = peer.register(port)
        until("peer not online") { runBlocking { Graph.relay.queryLocation(peer.id) } }
        // The location query also fills the peer table with the longitude the peer registered
        // with.
        assertEquals(peer.hello.lon, Graph.peers.get(peer.id).lon)
        Graph.call.startCall(Graph.repo.contact(peer.id)!!, null)
        assertCall(peer.answerRing(control, port)!!, false, TransportType.INTERNET)
        control.close()
    }

    @Test fun incomingCallByRing() =
        assertCall(peer.callRelay(Graph.repo.myId, port)!!, true, TransportType.INTERNET)
}
