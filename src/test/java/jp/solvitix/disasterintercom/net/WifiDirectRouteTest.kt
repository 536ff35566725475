package jp.solvitix.disasterintercom.net

import android.content.Intent
import android.net.wifi.p2p.*
import android.os.Looper
import java.net.InetAddress
import java.net.Socket
import jp.solvitix.disasterintercom.*
import jp.solvitix.disasterintercom.call.CallStatus.IDLE
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.net.TransportType.WIFI_DIRECT
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowWifiP2pManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiDirectRouteTest.InRange::class])
class WifiDirectRouteTest {
    /** ShadowWifiP2pManager lacks requestPeers: here PeerPhone is in range, and its group has it as owner. */
    @Implements(WifiP2pManager::class)
    class InRange : ShadowWifiP2pManager() {
        @Implementation fun requestPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.PeerListListener) {
            setConnectionInfo(c, WifiP2pInfo().apply { groupFormed = true; groupOwnerAddress = InetAddress.getByName("127.0.0.5") })
            l.onPeersAvailable(WifiP2pDeviceList(arrayListOf(WifiP2pDevice().apply { deviceName = "PeerPhone" })))
        }
    }

    private val peer = TestPeer("PEERWFD1", ip = "127.0.0.5")

    @Test fun callsOverTheGroupBothWays() = peer.listen().use { owner ->
        // The owner holds port 50505 first, so the app's LAN server (all addresses) stays unbound.
        owner.soTimeout = 100
        /** Runs the radio's broadcasts until the app links to the owner, and answers as the owner. */
        fun ownerLink(): Session {
            var s: Socket? = null
            until("no link to the owner") {
                shadowOf(Looper.getMainLooper()).idle()
                listOf(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    .forEach { AppHost.app.sendBroadcast(Intent(it)) }
                s = runCatching { owner.accept() }.getOrNull(); s != null
            }
            return peer.answer(Link.ofSocket(s!!.apply { soTimeout = 10_000 }, WIFI_DIRECT))!!
        }
        val service = startApp(peer)
        try {
            Graph.call.startCall(Contact(peer.id, peer.name, wifiDirectName = "PeerPhone").also(Graph.repo::upsert), WIFI_DIRECT)
            assertCall(ownerLink(), false, WIFI_DIRECT)
            until("call not ended") { Graph.call.state.value.status == IDLE }
            // No call going: the client links to the owner by itself, and the owner's call is answered.
            assertCall(ownerLink(), true, WIFI_DIRECT)
        } finally { service.destroy() }
    }
}
