package jp.solvitix.disasterintercom.ui

import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.InetAddress
import java.net.ServerSocket
import jp.solvitix.disasterintercom.AppHost
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.call.CallStatus.CONNECTING
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.net.TransportType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

val shadowBt get() = shadowOf(BluetoothAdapter.getDefaultAdapter())

/** Permissions granted, Bluetooth on and [setup] run before this rule launches MainActivity. */
fun TestRule.afterHost(setup: () -> Unit): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() { AppHost.grantAll(); shadowBt.setEnabled(true); setup(); base.evaluate() }
    }
}.around(this)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // the whole screen fits, so taps land
class HomeScreenTest {
    // A relay that takes connections and never answers, so a call stays CONNECTING.
    private val relay = ServerSocket(0, 9, InetAddress.getByName("127.0.0.1"))
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = ui.afterHost {
        Graph.repo.relayHost = "127.0.0.1"
        Graph.repo.relayPort = relay.localPort
        Graph.repo.upsert(Contact("AAAA2222", "Aki", btAddress = "00:11:22:33:44:55"))
        Graph.repo.upsert(Contact("BBBB3333", "Ben"))
    }

    @After fun close() { Graph.call.cancelConnecting(); relay.close() }

    private fun assertCalling(name: String, manual: Boolean) = Graph.call.state.value.let {
        assertEquals(listOf(CONNECTING, name, manual), listOf(it.status, it.contact?.name, it.manualMode))
    }

    @Test fun listsContactsWithRoutesAndCalls() {
        ui.onNodeWithText("ID: ${Graph.repo.myId}").assertExists()
        ui.onNodeWithText("使える経路: Bluetooth、インターネット中継").assertExists()
        ui.onNodeWithText("接続の予定: インターネット中継 → Bluetooth（相手の位置が不明）").assertExists()
        ui.onNodeWithText("使える経路: インターネット中継").assertExists()
        ui.onAllNodesWithText("経路を選ぶ")[1].performClick()
        ui.onNodeWithText(TransportType.INTERNET.rangeNote).performClick()
        assertCalling("Ben", true)
        Graph.call.cancelConnecting()
        ui.onAllNodesWithText("発信")[0].performClick()
        assertCalling("Aki", false)
    }
}
