package jp.solvitix.disasterintercom.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import jp.solvitix.disasterintercom.AppHost
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.data.Repository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TestRule { s, _ -> AppHost.grantAll(); s }).around(ui)
    private val relay = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    private val links = mutableListOf<Socket>().also { l -> thread(isDaemon = true) { runCatching { while (true) l += relay.accept() } } }
    private val svc = lazy { AppHost.startRequestedService() }

    @After fun down() { svc.value?.destroy(); relay.close() }

    private fun has(t: String) = ui.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tap(t: String) = ui.onNodeWithText(t).performScrollTo().performClick()
    private fun field(l: String, v: String) = ui.onNodeWithText(l).performTextReplacement(v)

    @Test
    fun settingsSavedRelayOnlineBadPortRefused() {
        ui.onNodeWithText("設定").performClick()
        ui.onNodeWithText("自分のID: ${Graph.repo.myId}").assertExists()
        field("自分の名前", "山田")
        field("中継サーバーのホスト", "127.0.0.1")
        field("中継サーバーのポート", "abc")
        tap("保存")
        assertTrue(has("保存していません"))
        assertEquals(50600, Graph.repo.relayPort)

        field("中継サーバーのポート", "${relay.localPort}")
        tap("登録済みの相手からの着信に自動で応答する")
        tap("保存")
        with(Repository(AppHost.app)) {
            assertEquals(listOf("山田", "127.0.0.1", relay.localPort, false), listOf(myName, relayHost, relayPort, autoAccept))
        }

        assertTrue(has("（オフライン）"))
        svc.value
        ui.waitUntil(10_000) { has("（オンライン）") && has(Graph.transcriber.status.value) }
        tap("戻る")
        ui.waitUntil { !has("自分のID") }
    }
}
