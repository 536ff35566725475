/*
 * Runs one-to-one voice calls. An outgoing call tries each transport in a planned order until a
 * session with the right peer opens. Inbound links are handshaked, then handed to a waiter
 * registered by awaitInbound, or else auto-accepted. A session that wins the guarded slot in begin
 * gets a reader coroutine that plays, records and transcribes incoming audio, plus a coroutine
 * that sends its position every ten seconds. end releases the slot once per session, stops audio,
 * transcription and recording, and queues a CallResult that stays in pendingResults until
 * finishResult drops it.
 */
package jp.solvitix.disasterintercom.call

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import jp.solvitix.disasterintercom.audio.AudioEngine
import jp.solvitix.disasterintercom.audio.CallRecorder
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.data.PeerDirectory
import jp.solvitix.disasterintercom.data.Repository
import jp.solvitix.disasterintercom.location.LocationTracker
import jp.solvitix.disasterintercom.net.Handshake
import jp.solvitix.disasterintercom.net.Hello
import jp.solvitix.disasterintercom.net.Link
import jp.solvitix.disasterintercom.net.Protocol
import jp.solvitix.disasterintercom.net.RelayTransport
import jp.solvitix.disasterintercom.net.Session
import jp.solvitix.disasterintercom.net.Transport
import jp.solvitix.disasterintercom.net.TransportSelector
import jp.solvitix.disasterintercom.net.TransportType
import jp.solvitix.disasterintercom.stt.TranscribeSession
import jp.solvitix.disasterintercom.stt.Transcriber
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * 通話コントローラ。発着信・接続方式の自動選択・
 * 1対1アクティブ通話の音声/STT/録音・着信待受をまとめる。
 */
class CallManager(
    private val ctx: Context,
    private val repo: Repository,
    private val peers: PeerDirectory,
    private val location: LocationTracker,
    private val transcriber: Transcriber,
    private val audio: AudioEngine,
    private val scope: CoroutineScope
) {
    /**
     * Both must be assigned before startCall, previewPlan, availableTypes or cancelConnecting run,
     * or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var transports: Map<TransportType, Transport>
    lateinit var relay: RelayTransport

    private val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state

    private val _pending = MutableStateFlow<List<CallResult>>(emptyList())
    val pendingResults: StateFlow<List<CallResult>> = _pending

    /**
     * Guards active and activeContact as a pair so begin and end see them change together; the
     * other per-call fields are written outside it.
     */
    private val lock = Any()

    /**
     * The single call slot: non-null means a call is up, and end compares against it by identity
     * to decide whether a session is still current.
     */
    @Volatile private var active: Session? = null
    private var activeContact: Contact? = null
    private var connectJob: Job? = null

    private var readerJob: Job? = null
    private var locJob: Job? = null
    private var startedAt = 0L
    private var recorder: CallRecorder? = null
    private var stt: TranscribeSession? = null

    /** 着信待受: 相手IDごとに着信セッションを待つ */
    private val waiters = ConcurrentHashMap<String, CompletableDeferred<Session>>()

    // ---------- 発信・着信の入口 ----------

    fun me(): Hello {
        // Before any fix the location is null, so the greeting carries null latitude and
        // longitude.
        val l = location.location.value
        return Hello(
            id = repo.myId,
            name = repo.myName,
            lat = l?.latitude,
            lon = l?.longitude
        )
    }

    /**
     * Only IDLE accepts, so an outgoing call that is still connecting also makes inbound links be
     * refused.
     */
    fun canAcceptInbound(): Boolean = _state.value.status == CallStatus.IDLE

    fun distanceTo(id: String): Float? = peers.distanceTo(id, location.location.value)

    fun previewPlan(contact: Contact): TransportSelector.Plan {
        // The plan combines the distance, whether LAN info for the peer is fresh, and the
        // transports usable for this contact.
        return TransportSelector.plan(distanceTo(contact.id), peers.get(contact.id).lanFresh(), availableTypes(contact))
    }

    fun availableTypes(contact: Contact): Set<TransportType> =
        transports.values.filter { it.isAvailable(contact) }.map { it.type }.toSet()

    /** 発信。manual=null で自動選択（計画された順に試行し、ダメなら次へ）。 */
    fun startCall(contact: Contact, manual: TransportType?) {
        // A second startCall while connecting or connected is ignored; the new state drops earlier
        // attempts and messages but keeps the speaker choice.
        if (_state.value.status != CallStatus.IDLE) return
        _state.value = CallState(
            status = CallStatus.CONNECTING,
            contact = contact,
            manualMode = manual != null,
            speaker = _state.value.speaker,
            sttReady = transcriber.ready
        )

        connectJob = scope.launch(Dispatchers.IO) {
            // The location query is sent only in automatic mode, where the plan depends on
            // distance.
            if (manual == null) relay.queryLocation(contact.id) // 自動選択のための位置問い合わせ

            val order: List<TransportType>
            val reason: String
            if (manual != null) {
                order = listOf(manual)
                reason = "手動選択: ${manual.label}"
            } else {
                val plan = previewPlan(contact)
                order = plan.order
                reason = "自動選択 / ${plan.reason}"
            }
            _state.update { it.copy(planReason = reason, distanceM = distanceTo(contact.id)) }

            if (order.isEmpty()) {
                failConnect("使用できる通信方式がありません。相手のBluetooth/Wi-Fi Direct登録、Bluetooth・Wi-FiのON、中継サーバー設定を確認してください。")
                return@launch
            }
            for (type in order) {
                val t = transports[type] ?: continue
                addAttempt("${type.label} で接続中…")
                // The transport's own connect timeout plus a 10 s margin; for example, a 15 000 ms
                // timeout waits up to 25 000 ms, and a timeout yields null and takes the failure
                // branch.
                val session = withTimeoutOrNull(t.connectTimeoutMs + 10_000) { t.open(contact, me()) }
                // If cancelConnecting ran while open was in progress, a session that opened anyway
                // is closed here rather than left open.
                if (!isActive) { session?.link?.close(); return@launch } // キャンセルされた
                // The handshaked peer id must match the dialled contact; a session answered under
                // another id counts as a failure.
                if (session != null && session.peer.id == contact.id) {
                    addAttempt("${type.label} で接続しました")
                    // If begin returns false, another call took the slot; begin has already closed
                    // this session and the loop moves on to the next type.
                    if (begin(session, contact, incoming = false)) return@launch
                } else {
                    session?.link?.close()
                    // teardown lets the transport release whatever the failed attempt set up
                    // before the next type is tried.
                    t.teardown()
                    addAttempt("${type.label}: 接続できませんでした")
                }
            }
            // Reached only after every type failed or was skipped; failConnect changes nothing
            // unless the state is still CONNECTING.
            failConnect("${contact.name} さんに接続できませんでした")
        }
    }

    fun cancelConnecting() {
        connectJob?.cancel()
        // Wi-Fi Direct is torn down whichever transport was being tried when the connect was
        // cancelled, unless a call has already begun on it.
        if (active == null) transports[TransportType.WIFI_DIRECT]?.teardown()
        // The status check stops a late cancel from wiping the state of a call that has already
        // connected.
        if (_state.value.status == CallStatus.CONNECTING)
            _state.value = CallState(speaker = _state.value.speaker, message = "発信を中止しました")
    }

    private fun addAttempt(s: String) { _state.update { it.copy(attempts = it.attempts + s) } }

    private fun failConnect(msg: String) {
        _state.update { if (it.status == CallStatus.CONNECTING) CallState(speaker = it.speaker, message = msg) else it }
    }

    /** 着信待受: 指定相手からの着信を待つ。 */
    suspend fun awaitInbound(peerId: String, timeoutMs: Long): Session? {
        val d = CompletableDeferred<Session>()
        // A later wait for the same peer replaces this entry, and remove(peerId, d) in finally
        // deletes only this call's own deferred, so a newer waiter is kept. A timeout returns
        // null.
        waiters[peerId] = d
        return try {
            withTimeoutOrNull(timeoutMs) { d.await() }
        } finally {
            waiters.remove(peerId, d)
        }
    }

    /** 受信側の入口。ハンドシェイク後に振り分け。 */
    fun onInboundLink(link: Link) {
        scope.launch(Dispatchers.IO) {
            // A failed handshake drops the link without any state change.
            val session = Handshake.perform(link, me()) ?: return@launch
            // The peer's reported position is stored before routing so distance figures are
            // current for either path.
            peers.updateLocation(session.peer.id, session.peer.lat, session.peer.lon)

            // 待っている相手ならそちらへ
            waiters[session.peer.id]?.let { waiter ->
                if (waiter.complete(session)) return@launch
            }
            // Reached when no waiter exists or complete returned false because that waiter was
            // already done; auto-accept then needs a known contact, the setting on, and an idle
            // state.
            val contact = repo.contact(session.peer.id)
            if (contact != null && repo.autoAccept && canAcceptInbound()) {
                begin(session, contact, incoming = true)
            } else {
                session.link.close() // 未登録相手／自動着信OFF／受付不可
            }
        }
    }

    // ---------- 通話開始（確立済みセッション） ----------

    private fun begin(session: Session, contact: Contact, incoming: Boolean): Boolean {
        synchronized(lock) {
            // The losing side closes its own session here, so neither caller has to.
            if (active != null) { session.link.close(); return false }
            active = session
            activeContact = contact
        }
        // These per-call fields are set outside the lock and belong to the session that just won
        // the slot.
        startedAt = System.currentTimeMillis()
        recorder = CallRecorder(ctx.cacheDir)
        // newSession may give null, which sttReady reflects. Only remote audio is fed to it, so
        // final lines are attributed to the contact.
        stt = transcriber.newSession(
            onPartial = { p -> _state.update { it.copy(partial = p) } },
            onFinal = { t -> _state.update { it.copy(transcript = it.transcript + TranscriptLine(System.currentTimeMillis(), contact.name, t)) } }
        )
        // The speaker choice made before or during connecting is applied to routing as audio
        // starts.
        audio.beginCall(_state.value.speaker)
        // The transcript and partial text are reset so the previous call's text is not shown.
        _state.update {
            it.copy(
                status = CallStatus.CONNECTED,
                contact = contact,
                transport = session.link.type,
                planReason = if (incoming) "着信（${session.link.type.label}）" else it.planReason,
                distanceM = distanceTo(contact.id),
                incoming = incoming,
                transcript = emptyList(),
                partial = "",
                pttOn = false,
                remoteTalking = false,
                sttReady = stt != null,
                message = null
            )
        }

        // read blocks, so the reader runs on IO; it is what ends the call when BYE arrives or the
        // link fails.
        readerJob = scope.launch(Dispatchers.IO) { readLoop(session, contact) }
        // Send errors are swallowed so one failed LOC frame does not stop the loop; end cancels
        // this job.
        locJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                val me = me()
                // Position is sent only when both coordinates are known, but the displayed
                // distance is refreshed every 10 s regardless.
                if (me.lat != null && me.lon != null)
                    runCatching { session.link.sendJson(Protocol.LOC, JSONObject().put("lat", me.lat).put("lon", me.lon)) }
                _state.update { it.copy(distanceM = distanceTo(contact.id)) }
                delay(10_000)
            }
        }
        return true
    }

    private fun readLoop(session: Session, contact: Contact) {
        try {
            while (true) {
                // A closed or broken link makes read throw, which reaches the catch and calls end;
                // after a local hangup, end's identity check makes that second call a no-op.
                val f = session.link.read()
                // Frame types not listed below are ignored.
                when (f.type) {
                    // 音声
                    Protocol.AUDIO -> {
                        // Each incoming frame goes to playback, the recording and the transcriber,
                        // in that order.
                        audio.play(f.payload)
                        recorder?.append(f.payload)
                        stt?.feed(f.payload)
                    }
                    // 相手の送話開始
                    Protocol.PTT_ON -> _state.update { it.copy(remoteTalking = true) }
                    // 相手の送話終了
                    Protocol.PTT_OFF -> { _state.update { it.copy(remoteTalking = false) }; stt?.flush() }
                    // 位置情報
                    Protocol.LOC -> runCatching {
                        // The payload is UTF-8 JSON with lat and lon; malformed or incomplete
                        // frames are dropped by runCatching.
                        val j = JSONObject(String(f.payload, Charsets.UTF_8))
                        peers.updateLocation(contact.id, j.getDouble("lat"), j.getDouble("lon"))
                        _state.update { it.copy(distanceM = distanceTo(contact.id)) }
                    }
                    // 相手が切断
                    Protocol.BYE -> { end(session, "${contact.name} さんが通話を終了しました", sendBye = false); return }
                }
            }
        } catch (e: Exception) {
            end(session, "通信が切断されました", sendBye = false)
        }
    }

    // ---------- PTT / スピーカー / 切断 ----------

    fun pttDown() {
        // Without a call this does nothing, and a repeat press while already talking is ignored.
        val session = active ?: return
        if (_state.value.pttOn) return
        _state.update { it.copy(pttOn = true) }
        // The job is kept so that, on capture failure, talk-end can be ordered after this
        // talk-start send.
        val talk = scope.launch(Dispatchers.IO) { runCatching { session.link.send(Protocol.PTT_ON) } }
        // Each captured frame is sent, then recorded; a send failure drops only that frame, and a
        // dead link is detected by the reader.
        val ok = audio.startCapture { frame ->
            try {
                session.link.send(Protocol.AUDIO, frame)
                recorder?.append(frame)
            } catch (_: Exception) {}
        }
        if (!ok) {
            _state.update { it.copy(pttOn = false, message = "マイクを開始できません") }
            // pttUp will not run for this press, so talk-end is sent here, after talk-start.
            scope.launch(Dispatchers.IO) { talk.join(); runCatching { session.link.send(Protocol.PTT_OFF) } }
        }
    }

    fun pttUp() {
        // Capture is stopped and the flag cleared even if the call has already ended; talk-end is
        // sent only while a session exists.
        if (!_state.value.pttOn) return
        audio.stopCapture()
        _state.update { it.copy(pttOn = false) }
        val session = active ?: return
        scope.launch(Dispatchers.IO) { runCatching { session.link.send(Protocol.PTT_OFF) } }
    }

    fun toggleSpeaker() {
        // The speaker setting survives across calls because startCall and end keep it; outside a
        // call only the flag changes, and begin applies it later.
        val on = !_state.value.speaker
        _state.update { it.copy(speaker = on) }
        if (active != null) audio.setSpeaker(on)
    }

    fun hangup() {
        val session = active ?: return
        // end sends and closes on the link, so it runs on IO instead of the caller's thread.
        scope.launch(Dispatchers.IO) { end(session, "通話を終了しました", sendBye = true) }
    }

    private fun end(session: Session, msg: String, sendBye: Boolean) {
        val contact: Contact
        synchronized(lock) {
            // Only the first end for a session proceeds, whether from hangup, BYE or a read
            // failure.
            if (active !== session) return // 二重終了防止
            active = null
            contact = activeContact ?: return
            activeContact = null
        }
        // BYE is best-effort; the link is closed whether or not it was sent.
        if (sendBye) runCatching { session.link.send(Protocol.BYE) }
        session.link.close()
        locJob?.cancel()
        audio.endCall()
        stt?.close(); stt = null
        val rec = recorder?.also { it.close() }; recorder = null
        // Wi-Fi Directは通話ごとに接続/切断する
        if (session.link.type == TransportType.WIFI_DIRECT)
            transports[TransportType.WIFI_DIRECT]?.teardown()

        // The transcript is read from state before the state is replaced below.
        val st = _state.value
        // A recording with zero bytes is discarded, and the result then carries no recorder.
        val result = CallResult(
            contactName = contact.name,
            transport = session.link.type,
            startedAt = startedAt,
            endedAt = System.currentTimeMillis(),
            transcript = st.transcript,
            recorder = if (rec != null && rec.bytes > 0) rec else { rec?.discard(); null },
            endReason = msg
        )
        // Results pile up until finishResult, which also deletes their recordings.
        _pending.update { it + result }
        _state.value = CallState(speaker = st.speaker, message = msg)
    }

    fun finishResult(r: CallResult) {
        // The result is removed by identity, so another result with equal fields stays in the
        // list.
        r.recorder?.discard()
        _pending.update { list -> list.filterNot { it === r } }
    }

    fun clearMessage() { _state.update { it.copy(message = null) } }
}
