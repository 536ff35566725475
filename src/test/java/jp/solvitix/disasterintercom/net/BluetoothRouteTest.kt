/*
 * Drives a Bluetooth RFCOMM call in both directions under Robolectric. First the app dials a
 * contact whose address is a shadowed remote device. Then the peer connects to the app's RFCOMM
 * server socket. The shadow socket's output sink and input feeder are wrapped into a Link, so
 * TestPeer can handshake as the remote phone, and assertCall checks audio both ways. The second
 * call needs the first to have ended, hence the IDLE wait between them.
 */
package jp.solvitix.disasterintercom.net

import android.bluetooth.*
import java.io.InputStream
import java.util.UUID
import jp.solvitix.disasterintercom.*
import jp.solvitix.disasterintercom.call.CallStatus.IDLE
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.net.TransportType.BLUETOOTH
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BluetoothRouteTest.Insecure::class])
class BluetoothRouteTest {
    /** ShadowBluetoothDevice only shadows the secure socket (one the test can reach): the app's insecure one is that. */
    @Implements(BluetoothDevice::class)
    class Insecure : ShadowBluetoothDevice() {
        @Implementation fun createInsecureRfcommSocketToServiceRecord(u: UUID): BluetoothSocket = createRfcommSocketToServiceRecord(u)
    }

    private val peer = TestPeer("PEERBT01")

    /** The peer's end of [s]; reads wait at most 20 s. */
    private fun answer(s: BluetoothSocket) = shadowOf(s).run {
        val input = object : InputStream() {
            override fun read() = outputStreamSink.read()
            // Bulk reads first wait, through until, for the app to have written bytes, so a silent
            // app fails the test with "app silent" after 20 s. The single-byte read does not wait.
            override fun read(b: ByteArray, o: Int, n: Int) = outputStreamSink.run { until("app silent") { available() > 0 }; read(b, o, n) }
        }
        // Writes to the feeder reach the app as socket input. Closing the Link closes both shadow
        // streams, which assertCall relies on to end the call.
        peer.answer(Link(BLUETOOTH, input, inputStreamFeeder, { inputStreamFeeder.close(); outputStreamSink.close() }, ""))!!
    }

    @Test fun callsOverRfcommBothWays() {
        val adapter = AppHost.app.getSystemService(BluetoothManager::class.java)!!.adapter
        // Enabled before startApp, so the service starts with Bluetooth already on.
        shadowOf(adapter).setEnabled(true)
        val service = startApp(peer)
        try {
            val dev = adapter.getRemoteDevice("00:11:22:33:44:55")
            // The contact is saved with the device's address and dialled on BLUETOOTH explicitly,
            // rather than leaving the route to the app.
            Graph.call.startCall(Contact(peer.id, peer.name, dev.address).also(Graph.repo::upsert), BLUETOOTH)
            // The socket created for this device and SERVICE_UUID is answered by the peer, and
            // false expects an outgoing call.
            assertCall(answer(dev.createRfcommSocketToServiceRecord(BluetoothTransport.SERVICE_UUID)), false, BLUETOOTH)
            until("call not ended") { Graph.call.state.value.status == IDLE }
            // The peer connects to the app's RFCOMM server.
            val server = BluetoothTransport::class.java.getDeclaredField("server").apply { isAccessible = true }
            until("no RFCOMM server") { server.get(Graph.bluetooth) != null }
            // deviceConnected yields the socket the app's accept receives, so this call must
            // arrive as incoming (true).
            assertCall(answer(shadowOf(server.get(Graph.bluetooth) as BluetoothServerSocket).deviceConnected(dev)), true, BLUETOOTH)
        } finally { service.destroy() }
    }
}
