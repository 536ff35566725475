/*
 * Keeps one long-lived control link to the configured relay, refreshes its REG every 15 seconds,
 * and answers each accepted RING by opening a fresh link that JOINs the named session and hands it
 * to onInbound. Outgoing calls and location queries each open their own short-lived link and run
 * inside blockingWithTimeout. start launches the reconnect loop and stop cancels it; the loop's IO
 * thread writes online and control while other threads read them, hence the volatile fields.
 */
package jp.solvitix.disasterintercom.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.UUID
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.data.PeerDirectory
import jp.solvitix.disasterintercom.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * インターネット経由のリレー。
 *
 * 端末はリレーへの制御回線を常時1本張り、REGで登録して着信通知（RING）を待つ。
 * 発信・着信・位置問い合わせはそれぞれ別の回線を開く。
 */
class RelayTransport(
    private val ctx: Context,
    private val repo: Repository,
    private val peers: PeerDirectory,
    private val me: () -> Hello,
    private val scope: CoroutineScope,
    private val onInbound: (Link) -> Unit,
    /** 着信を受け付けられるなら true。false の間はRINGに応答しない。 */
    private val canAcceptInbound: () -> Boolean,
) : Transport {
    override val type = TransportType.INTERNET
    /**
     * Bounds the whole of open; the Handshake step inside it gets 3000 ms less, that is 32,000 ms.
     */
    override val connectTimeoutMs = 35_000L

    /** リレーへの常時接続の制御回線。 */
    @Volatile private var control: Link? = null

    /** 制御回線がリレーに繋がっているか。 */
    @Volatile
    var online: Boolean = false
        private set

    private var job: Job? = null

    /**
     * Returns false when there is no ConnectivityManager, no active network or no capabilities for
     * it; otherwise it reports only whether the active network advertises internet capability.
     */
    fun hasInternet(): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun configured() = repo.relayHost.isNotBlank()

    override fun isAvailable(contact: Contact): Boolean = configured() && hasInternet()

    override fun start() {
        // Calling start while the loop is still running does nothing.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // With no relay host or no network, the loop stays offline and checks again every
                // 10 seconds.
                if (!configured() || !hasInternet()) {
                    online = false
                    delay(10_000); continue
                }
                val link = Link.tcp(repo.relayHost, repo.relayPort, 6000, TransportType.INTERNET)
                // A failed TCP connect is retried after 8 seconds.
                if (link == null) { online = false; delay(8000); continue }
                control = link
                online = true
                // The heartbeat is a child of the loop coroutine, and the finally block below
                // cancels it when the control link ends.
                val heartbeat = launch {
                    // REGを定期送信して登録を維持する。送信に失敗したら回線を閉じる。
                    while (isActive) {
                        // Closing the link on a failed send lets the pending read below fail,
                        // which, per the read-failure comment, ends this link and starts a
                        // reconnect.
                        runCatching { link.sendJson(Protocol.REG, regJson()) }
                            .onFailure { link.close() }
                        delay(15_000)
                    }
                }
                // 回線断は read の失敗で検知する。
                try {
                    while (isActive) {
                        val f = link.read()
                        // Frames other than RING are ignored. A RING payload that is not valid
                        // JSON or lacks "session" throws, which ends the control link like a
                        // disconnect.
                        if (f.type == Protocol.RING) {
                            val j = JSONObject(String(f.payload, Charsets.UTF_8))
                            // If canAcceptInbound is false, the RING is dropped and nothing is
                            // sent back.
                            if (canAcceptInbound()) answerRing(j.getString("session"))
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    heartbeat.cancel()
                    link.close()
                    control = null
                    online = false
                }
                // This also runs after a malformed frame, so every drop waits 3 seconds before
                // reconnecting.
                delay(3000) // 再接続まで少し待つ
            }
        }
    }

    /** REGに載せる内容 {id, lat?, lon?}。緯度・経度は両方ある時だけ載せる。 */
    fun regJson(): JSONObject {
        val m = me()
        val reg = JSONObject().put("id", m.id)
        // If only one of lat and lon is known, the REG is just {id}.
        if (m.lat != null && m.lon != null) {
            reg.put("lat", m.lat)
            reg.put("lon", m.lon)
        }
        return reg
    }

    /** リレーからの着信をセッションIDで回収し、通常の着信経路へ渡す。 */
    private fun answerRing(session: String) {
        // Connecting on a separate coroutine keeps the control read loop free to receive further
        // frames.
        scope.launch(Dispatchers.IO) {
            val link = Link.tcp(repo.relayHost, repo.relayPort, 6000, TransportType.INTERNET)
                ?: return@launch
            runCatching {
                link.sendJson(
                    Protocol.JOIN,
                    JSONObject().put("id", me().id).put("session", session)
                )
                // Once onInbound returns, it owns the link; the link is closed here only if
                // sending JOIN or onInbound throws.
                onInbound(link)
            }.onFailure { link.close() }
        }
    }

    override fun stop() {
        // Closing control after the cancel ends a read that may still be blocked; the loop's
        // finally block then clears control and online.
        job?.cancel()
        job = null
        control?.close()
    }

    /**
     * 相手の最終位置をリレーに問い合わせ、得られれば [PeerDirectory] に反映する。
     * リレーの応答は [Protocol.LOCR]。相手がオンラインなら true。
     */
    suspend fun queryLocation(peerId: String): Boolean {
        if (!configured() || !hasInternet()) return false
        // A relay that never answers is cut off by closing the link, which ends the pending read.
        var opened: Link? = null
        return blockingWithTimeout(5_000, { opened?.close() }) {
            val link = Link.tcp(repo.relayHost, repo.relayPort, 3000, TransportType.INTERNET)
                ?.also { opened = it } ?: return@blockingWithTimeout false
            try {
                link.sendJson(
                    Protocol.LOCQ,
                    JSONObject().put("id", me().id).put("target", peerId)
                )
                val f = link.read()
                // A reply of any other type counts as offline and leaves PeerDirectory unchanged.
                if (f.type != Protocol.LOCR) return@blockingWithTimeout false
                val r = JSONObject(String(f.payload, Charsets.UTF_8))
                if (r.has("lat") && r.has("lon"))
                    peers.updateLocation(
                        peerId, r.getDouble("lat"), r.getDouble("lon"),
                        1000 * r.optLong("ts", 0)
                    )
                r.optBoolean("online")
            } finally {
                link.close()
            }
        } ?: false
    }

    override suspend fun open(contact: Contact, me: Hello): Session? {
        if (!isAvailable(contact)) return null
        return blockingWithTimeout(connectTimeoutMs, {}) {
            val link = Link.tcp(
                repo.relayHost, repo.relayPort, 6000, TransportType.INTERNET
            ) ?: return@blockingWithTimeout null
            // A fresh random session id is created for every call and sent with target set to the
            // contact's id.
            val session = UUID.randomUUID().toString()
            runCatching {
                link.sendJson(
                    Protocol.JOIN,
                    JSONObject().put("id", me.id).put("session", session)
                        .put("target", contact.id)
                )
            }.onFailure { link.close(); return@blockingWithTimeout null }
            Handshake.perform(link, me, connectTimeoutMs - 3000)
        }
    }
}
