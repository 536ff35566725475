/*
 * Checks under Robolectric that launching MainActivity with every permission granted asks for
 * IntercomService. Once that service is created, its LAN transport must accept TCP connections and
 * the transcriber must have published a status. The service is destroyed in a finally block, so it
 * is torn down even when an assertion fails.
 */
package jp.solvitix.disasterintercom

import java.net.InetSocketAddress
import java.net.Socket
import jp.solvitix.disasterintercom.service.IntercomService
import jp.solvitix.disasterintercom.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchWithPermissionsStartsTheServiceAndItsTransports() {
        AppHost.grantAll()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = AppHost.startRequestedService()
        assertNotNull("MainActivity asked for no service", service)
        assertEquals(IntercomService::class.java, service!!.get().javaClass)
        try {
            // The LAN transport was started: its TCP server accepts on 50505.
            var ok = false
            // Polls up to 50 times. Each try is a connect with a 200 ms timeout, followed by a 100
            // ms sleep on failure, so the server gets between about 5 and 15 seconds to start.
            // Once ok is true, the remaining iterations do nothing.
            repeat(50) {
                if (!ok) ok = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 50505), 200) } }.isSuccess
                if (!ok) Thread.sleep(100)
            }
            assertTrue("LAN server not listening", ok)
            // Any non-empty status passes; its text is not checked.
            assertTrue(Graph.transcriber.status.value.isNotEmpty())
        } finally {
            service.destroy()
        }
    }
}
