/*
 * Opens a Session to a contact over Wi-Fi Direct, either by waiting for the peer to connect in
 * when this device ends up group owner, or by dialing the owner's TCP port as a client. start
 * registers a receiver that keeps p2pEnabled, the peer list and the formed-group info current.
 * open suspends on those flows, so open returns null until start has created a channel. The
 * initiating flag, set only while open runs, keeps the receiver's autoconnect thread from dialing
 * at the same time.
 */
package jp.solvitix.disasterintercom.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import androidx.core.content.ContextCompat
import jp.solvitix.disasterintercom.Perms
import jp.solvitix.disasterintercom.data.Contact
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Wi-Fi Direct トランスポート:
 *  - 自分がグループオーナー: awaitInbound で相手からの接続を待つ。
 *  - 自分がクライアント: グループオーナーへ tcp で接続してハンドシェイクする。
 */
class WifiDirectTransport(
    private val ctx: Context,
    private val onInbound: (Link) -> Unit,
    private val awaitInbound: suspend (contactId: String, within: Long) -> Session?,
    /** 募集中か（受信を受け付ける状態になっているか） */
    private val canAcceptInbound: () -> Boolean,
) : Transport {
    override val type = TransportType.WIFI_DIRECT
    override val connectTimeoutMs = 45_000L

    private val mgr = ctx.getSystemService(WifiP2pManager::class.java)
    /**
     * Stays null until start succeeds, and every method that needs it returns early while it is
     * null.
     */
    private var channel: WifiP2pManager.Channel? = null
    private var registered = false
    /**
     * Volatile because the receiver writes it and other threads read it.
     */
    @Volatile private var p2pEnabled = false

    @Volatile private var initiating = false

    private val _peers = MutableStateFlow<List<WifiP2pDevice>>(emptyList())
    val peers: StateFlow<List<WifiP2pDevice>> = _peers
    /**
     * Holds info only for a formed group, so waiting for a non-null value means waiting for a
     * group to exist.
     */
    private val info = MutableStateFlow<WifiP2pInfo?>(null)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val ch = channel ?: return
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // Any value other than ENABLED, including the -1 used when the extra is
                    // missing, marks Wi-Fi Direct as off.
                    p2pEnabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) ==
                        WifiP2pManager.WIFI_P2P_STATE_ENABLED
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> runCatching {
                    mgr?.requestPeers(ch) { list ->
                        _peers.value = list?.deviceList?.toList() ?: emptyList()
                    }
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> runCatching {
                    mgr?.requestConnectionInfo(ch) { onConnectionInfo(it) }
                }
            }
        }
    }

    private fun onConnectionInfo(i: WifiP2pInfo?) {
        info.value = if (i?.groupFormed == true) i else null
        if (i == null || !i.groupFormed) return
        // Autoconnects only when this device is a client, open is not dialing, and incoming links
        // are being accepted.
        if (!i.isGroupOwner && !initiating && canAcceptInbound()) {
            val owner = i.groupOwnerAddress?.hostAddress ?: return
            // グループオーナーへ自動接続し、受信リンクとして渡す
            thread(isDaemon = true, name = "wfd-autoconnect") {
                // Makes up to 8 tries one second apart; the first link goes to onInbound, and
                // after eight failures the thread simply ends.
                repeat(8) {
                    val l = Link.tcp(owner, LanTransport.TCP_PORT, 3_000, TransportType.WIFI_DIRECT)
                    if (l != null) { onInbound(l); return@thread }
                    Thread.sleep(1_000)
                }
            }
        }
    }

    override fun start() {
        if (registered) return
        // Returning before registered is set lets a later start retry once permission or the
        // manager is available.
        if (mgr == null || !Perms.wifiDirect(ctx)) return
        channel = mgr.initialize(ctx, ctx.mainLooper, null)
        val f = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(ctx, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
        registered = true
    }

    override fun stop() {
        if (!registered) return
        runCatching { ctx.unregisterReceiver(receiver) }
        registered = false
    }

    /**
     * After stop, registered is false, so this contact reports unavailable even though channel is
     * still set.
     */
    override fun isAvailable(contact: Contact) = contact.wifiDirectName != null && registered && p2pEnabled

    suspend fun discover(): Boolean {
        val ch = channel ?: return false
        return action { mgr!!.discoverPeers(ch, it) }
    }

    override suspend fun open(contact: Contact, me: Hello): Session? {
        val ch = channel ?: return null
        val m = mgr ?: return null
        val targetName = contact.wifiDirectName ?: return null
        // Cleared in finally, so every return, timeout or cancellation re-enables autoconnect.
        initiating = true
        try {
            action { m.removeGroup(ch, it) } // 既存を片付け（失敗 OK）
            // Clears stale group info so the wait for info cannot finish on a group from before
            // removeGroup.
            info.value = null

            // 対象ノードを一覧から（15秒）
            val device = withTimeoutOrNull(15_000) {
                discover()
                _peers.first { list -> list.any { it.deviceName == targetName } }
                    .first { it.deviceName == targetName }
            } ?: return null

            val cfg = WifiP2pConfig().apply {
                deviceAddress = device.deviceAddress
                // Intent 0 asks to be the client, but the owner role can still fall to this
                // device, which the branch below handles.
                groupOwnerIntent = 0
            }
            if (!action { m.connect(ch, cfg, it) }) return null

            val i = withTimeoutOrNull(30_000) { info.first { it != null } } ?: return null
            if (i.isGroupOwner) {
                // 相手からの接続を待つ
                return awaitInbound(contact.id, 15_000)
            } else {
                val owner = i.groupOwnerAddress?.hostAddress ?: return null
                // Up to 8 tries, each bounded by 15 seconds with a one-second pause between,
                // returning the first handshake that yields a session.
                repeat(8) {
                    val s = blockingWithTimeout(15_000, {}) {
                        Link.tcp(owner, LanTransport.TCP_PORT, 3_000, TransportType.WIFI_DIRECT)?.let { Handshake.perform(it, me) }
                    }
                    if (s != null) return s
                    delay(1_000)
                }
                return null
            }
        } finally {
            initiating = false
        }
    }

    override fun teardown() {
        val ch = channel ?: return
        runCatching { mgr?.removeGroup(ch, null) }
        info.value = null
    }

    /**
     * Turns the callback API into a suspending Boolean: success gives true, while a failure
     * callback or an exception thrown by block gives false. The isActive checks skip resuming once
     * the coroutine is cancelled or already resumed.
     */
    private suspend fun action(block: (WifiP2pManager.ActionListener) -> Unit): Boolean =
        suspendCancellableCoroutine { cont ->
            try {
                block(object : WifiP2pManager.ActionListener {
                    override fun onSuccess() { if (cont.isActive) cont.resume(true) }
                    override fun onFailure(reason: Int) { if (cont.isActive) cont.resume(false) }
                })
            } catch (e: Exception) {
                if (cont.isActive) cont.resume(false)
            }
        }
}
