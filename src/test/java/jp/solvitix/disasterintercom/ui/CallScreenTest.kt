/*
 * Walks MainActivity's call screen through one outgoing LAN call. Dialing shows the route,
 * push-to-talk sends audio and then a type 4 frame, remote talking shows and clears, and the
 * speaker toggles. Hangup shows the transcript step with a recording of both sides, and a second
 * dial is cancelled. TestPeer listens on the LAN port before the app starts, and a daemon thread
 * records every frame type the app sends, which the waits check.
 */
package jp.solvitix.disasterintercom.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import jp.solvitix.disasterintercom.AppHost
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.TestPeer
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.net.Link
import jp.solvitix.disasterintercom.net.TransportType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TestRule { s, _ -> AppHost.grantAll(); s }).around(ui)
    private val peer = TestPeer("PEER0001", "ピア")
    private val server = peer.listen().apply { soTimeout = 10_000 } // before the app starts
    /**
     * Lazy, so the service is fetched only once the Compose rule has launched the activity.
     */
    private val svc = lazy { AppHost.startRequestedService() }

    @After fun down() { svc.value?.destroy(); server.close() }

    private fun has(t: String) = ui.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun until(f: () -> Boolean) = ui.waitUntil(10_000, f)
    private fun call(c: Contact) {
        // Beacons until the app sees the peer fresh on LAN, so the automatic route (null) can pick
        // LAN.
        until { peer.beacon(); Graph.peers.get(peer.id).lanFresh() }
        Graph.call.startCall(c, null)
        until { has("・Wi-Fi/LAN で接続中…") && has("自動選択 / 同じネットワーク上に相手を検出") }
    }

    @Test
    fun callFollowedTalkedHungUpThenCancelled() {
        svc.value
        val c = Contact(peer.id, peer.name).also { Graph.repo.upsert(it) }
        call(c)
        // The app dials the peer's listening socket, and the peer answers the handshake.
        val s = peer.answer(Link.ofSocket(server.accept(), TransportType.LAN))!!
        val types = ConcurrentHashMap.newKeySet<Int>()
        val mic = AtomicLong()
        // Daemon, so a blocked read does not keep the JVM alive; types and mic are concurrent
        // because the test thread reads them.
        thread(isDaemon = true) { runCatching { while (true) s.link.read().let { types += it.type; if (it.type == 2) mic.addAndGet(it.payload.size.toLong()) } } }
        until { has("発信・Wi-Fi/LAN") }

        val ptt = ui.onNodeWithText("押している間 話す")
        ptt.performTouchInput { down(center) }
        // Pressing must show the talking label and send type 2 frames; releasing must send type 4
        // and clear the label.
        until { 2 in types && has("送話中…") }
        ptt.performTouchInput { up() }
        until { 4 in types && !has("送話中…") }

        // Type 3, then three 1000-byte audio frames, then type 4 make the remote-talking label
        // appear and then go.
        s.link.send(3)
        repeat(3) { s.link.send(2, ByteArray(1000)) }
        until { has("相手が話しています") }
        s.link.send(4)
        until { !has("相手が話しています") }

        ui.onNodeWithText("スピーカー: オン").performClick()
        until { has("スピーカー: オフ") }
        ui.onNodeWithText("切断").performClick()
        until { 6 in types && has("文字起こし") }
        // recorded: mic frames sent + 3 x 1000 bytes received
        assertEquals(mic.get() + 3000, Graph.call.pendingResults.value.single().recorder!!.bytes)
        // Declined at both save steps, leaving no pending result.
        repeat(2) { ui.onNodeWithText("保存しない").performClick() }

        call(c)
        // Cancelling the second outgoing call must show a toast and remove the cancel button, and
        // the peer link is then closed.
        ui.onNodeWithText("発信を中止").performClick()
        until { ShadowToast.getTextOfLatestToast() == "発信を中止しました" }
        until { !has("発信を中止") }
        s.link.close()
    }
}
