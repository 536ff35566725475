package jp.solvitix.disasterintercom

import android.content.Context
import jp.solvitix.disasterintercom.audio.AudioEngine
import jp.solvitix.disasterintercom.call.CallManager
import jp.solvitix.disasterintercom.data.PeerDirectory
import jp.solvitix.disasterintercom.data.Repository
import jp.solvitix.disasterintercom.location.LocationTracker
import jp.solvitix.disasterintercom.net.BluetoothTransport
import jp.solvitix.disasterintercom.net.LanTransport
import jp.solvitix.disasterintercom.net.RelayTransport
import jp.solvitix.disasterintercom.net.WifiDirectTransport
import jp.solvitix.disasterintercom.storage.SaveManager
import jp.solvitix.disasterintercom.stt.Transcriber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** アプリ全体の部品を生成し、互いにつなぐ唯一の場所。Application.onCreate から [init] する。 */
object Graph {
    lateinit var repo: Repository
    lateinit var peers: PeerDirectory
    lateinit var location: LocationTracker
    lateinit var transcriber: Transcriber
    lateinit var audio: AudioEngine
    lateinit var call: CallManager
    lateinit var saver: SaveManager
    lateinit var lan: LanTransport
    lateinit var bluetooth: BluetoothTransport
    lateinit var wifiDirect: WifiDirectTransport
    lateinit var relay: RelayTransport

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        repo = Repository(app)
        peers = PeerDirectory()
        location = LocationTracker(app)
        transcriber = Transcriber(app)
        audio = AudioEngine(app)
        saver = SaveManager(app)
        call = CallManager(app, repo, peers, location, transcriber, audio, scope)
        lan = LanTransport(app, peers, call::me, call::onInboundLink)
        bluetooth = BluetoothTransport(app, call::onInboundLink)
        wifiDirect = WifiDirectTransport(app, call::onInboundLink, call::awaitInbound, call::canAcceptInbound)
        relay = RelayTransport(app, repo, peers, call::me, scope, call::onInboundLink, call::canAcceptInbound)
        call.transports = listOf(lan, bluetooth, wifiDirect, relay).associateBy { it.type }
        call.relay = relay
    }
}
