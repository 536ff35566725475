package jp.solvitix.disasterintercom

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.io.*
import java.net.*
import java.nio.*
import java.nio.file.Files
import java.util.concurrent.*
import jp.solvitix.disasterintercom.audio.CallRecorder
import jp.solvitix.disasterintercom.call.*
import jp.solvitix.disasterintercom.call.CallStatus.*
import jp.solvitix.disasterintercom.data.*
import jp.solvitix.disasterintercom.net.*
import jp.solvitix.disasterintercom.net.TransportType.*
import jp.solvitix.disasterintercom.storage.SaveManager
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private val hi = Hello("P", "Peer", 35.0, 139.0)

/** Two Links over pipes; closing either ends both ways, like a socket. */
private fun pipe(): Pair<Link, Link> {
    val ai = PipedInputStream(1 shl 16); val bi = PipedInputStream(1 shl 16)
    val ao = PipedOutputStream(bi); val bo = PipedOutputStream(ai)
    val c = { ao.close(); bo.close() }
    return Link(LAN, ai, ao, c, "a") to Link(LAN, bi, bo, c, "b")
}

private fun priv(k: Class<*>, m: String, p: Class<*>) = k.getDeclaredMethod(m, p).apply { isAccessible = true }

private fun poll(f: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!f()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
}

class RulesTest {
    @Test fun selectorOrdersByLanThenDistance() {
        fun o(d: Float?, lan: Boolean = false, a: Set<TransportType> = TransportType.entries.toSet()) = TransportSelector.plan(d, lan, a).order
        val near = listOf(BLUETOOTH, WIFI_DIRECT, INTERNET); val mid = listOf(WIFI_DIRECT, BLUETOOTH, INTERNET)
        val far = listOf(INTERNET, WIFI_DIRECT, BLUETOOTH)
        assertEquals(listOf(listOf(LAN) + near, listOf(LAN) + mid), listOf(o(30f, true), o(null, true)))
        assertEquals(listOf(near, mid, mid, far, far), listOf(o(30f), o(30.01f), o(150f), o(150.01f), o(null)))
        assertEquals(listOf(BLUETOOTH, INTERNET), o(1f, a = setOf(INTERNET, BLUETOOTH)))
        assertTrue(o(1f, a = setOf(LAN)).isEmpty())
        assertEquals("999m", TransportSelector.fmt(999.9f))
        assertTrue(TransportSelector.fmt(1500f).matches(Regex("1[.,]5km")))
    }

    @Test fun peersKeepNewestWholeFixAndLanFor15s() {
        val d = PeerDirectory()
        d.updateLocation("P", 35.0, 139.0, 100); d.updateLocation("P", 36.0, 139.0, 99)
        assertEquals(PeerInfo(35.0, 139.0, 100), d.get("P"))
        d.updateLocation("P", 35.1, 139.0, 100); d.updateLocation("P", 0.0, 0.0, 200)
        d.updateLocation("P", null, 1.0, 200); d.updateLocation("P", 1.0, null, 200)
        assertEquals(PeerInfo(35.1, 139.0, 100), d.get("P"))
        val me = Location("").apply { latitude = 35.0; longitude = 139.0 }
        assertEquals(11_100f, d.distanceTo("P", me)!!, 100f)
        assertNull(d.distanceTo("P", null) ?: d.distanceTo("Q", me))
        val p = PeerInfo(lanIp = "x")
        assertEquals(listOf(true, false, false), listOf(p.lanFresh(14_999), p.lanFresh(15_000), PeerInfo().lanFresh(1)))
    }

    @Test(timeout = 30_000) fun linkFramesHandshakeFailuresAndTimeouts() = runBlocking<Unit> {
        val (a, b) = pipe()
        a.send(3, byteArrayOf(7, 8)); a.send(4)
        val f = b.read()
        assertEquals(listOf(3, 2, 4, 0), listOf(f.type, f.payload.size, b.read().type, f.payload[1] - 8))
        fun rd(n: Int) = Link(LAN, ByteArrayInputStream(ByteBuffer.allocate(5 + maxOf(n, 0)).put(2).putInt(n).array()),
            ByteArrayOutputStream(), {}, "").read().payload.size
        assertEquals(1 shl 20, rd(1 shl 20))
        for (n in listOf(-1, (1 shl 20) + 1)) assertThrows(IOException::class.java) { rd(n) }
        fun shake(t: Int?, p: ByteArray = hi.toBytes()) = pipe().let { (x, y) ->
            if (t != null) y.send(t, p)
            assertNull(Handshake.perform(x, hi, 300)); x.closed
        }
        assertTrue(shake(2) && shake(1, "{}".toByteArray()) && shake(null))
        var late = false
        assertNull(blockingWithTimeout<Int>(5000, { late = true }) { error("x") })
        assertEquals(1, blockingWithTimeout(5000, { late = true }) { 1 })
        val l = CountDownLatch(1)
        assertTrue(blockingWithTimeout(50, l::countDown) { l.await(5, TimeUnit.SECONDS) }!! && !late)
    }

    @Test fun helloAndContactJson() {
        assertEquals(hi, Hello.parse(hi.toBytes()))
        assertEquals(Hello("P", "n", null, null), Hello.parse(Hello("P", "n", 1.0, null).toBytes()))
        assertEquals("?", Hello.parse("""{"id":"P"}""".toByteArray())!!.name)
        assertNull(Hello.parse("""{"name":"n"}""".toByteArray()))
        val c = Contact("P", "n", "AA", null, "w")
        assertEquals(c, Contact.fromJson(c.toJson()))
        assertEquals(Contact("P", "?"), Contact.fromJson(JSONObject("""{"id":"P","btName":" "}""")))
        assertThrows(JSONException::class.java) { Contact.fromJson(JSONObject("{}")) }
    }

    @Test fun recorderWavAndClose() {
        val n = 63_999
        val r = CallRecorder(Files.createTempDirectory("r").toFile())
        r.append(ByteArray(n))
        assertEquals(1, r.durationSec)
        val o = ByteArrayOutputStream().also(r::writeWav).toByteArray()
        r.append(ByteArray(9))
        assertEquals("RIFFWAVEfmt data", String(o, 0, 4) + String(o, 8, 8) + String(o, 36, 4))
        assertEquals(listOf(36 + n, 16, 1, 1, 16000, 32000, 2, 16, n, 44 + n, n, n),
            with(ByteBuffer.wrap(o).order(ByteOrder.LITTLE_ENDIAN)) {
                listOf(getInt(4), getInt(16), getShort(20).toInt(), getShort(22).toInt(), getInt(24), getInt(28),
                    getShort(32).toInt(), getShort(34).toInt(), getInt(40), o.size, r.bytes.toInt(), r.file.length().toInt())
            })
        r.discard()
    }
}

@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val c get() = Graph.call
    private val st get() = c.state.value

    private var n = 0L

    /** A GPS fix via the shadow (10 s apart for its throttle); gives the tracker's latitude. */
    private fun gps(t: Long, acc: Float, lat: Double): Double? {
        shadowOf(AppHost.app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            time = t; accuracy = acc; latitude = lat; longitude = 139.0; elapsedRealtimeNanos = ++n * 10_000_000_000 })
        shadowOf(Looper.getMainLooper()).idle()
        return Graph.location.location.value?.latitude
    }

    private fun track() { AppHost.grantAll(); Graph.location.start() }

    private fun dial(id: String) = pipe().let { (a, b) ->
        c.onInboundLink(a); assertNotNull(Handshake.perform(b, hi.copy(id = id))); b
    }

    private fun shut(b: Link) = poll { runCatching { b.send(8) }.isFailure }

    @Test fun trackerTakesNotMuchWorseOrStaleFixes() {
        track()
        assertEquals(listOf(1.0, 2.0, 2.0, 2.0, 5.0), listOf(gps(1_000_000, 5f, 1.0), gps(1_010_000, 15f, 2.0),
            gps(1_020_000, 25.5f, 3.0), gps(1_040_000, 99f, 4.0), gps(1_040_001, 99f, 5.0)))
    }

    @Test fun repositoryKeepsIdAndOrder() {
        val app = AppHost.app; val id = Graph.repo.myId
        assertTrue(id.matches(Regex("[A-HJ-NP-Z2-9]{8}")) && id == Repository(app).myId)
        app.getSharedPreferences("intercom", 0).edit()
            .putString("contacts", """[{"id":"2","name":"z"},{"id":"1","name":"a"},{"id":"3","name":"m"}]""").commit()
        val r = Repository(app)
        r.delete("3")
        assertEquals(listOf("2", "1"), r.contacts.value.map { it.id })
        r.upsert(Contact("4", "b")); r.upsert(Contact("2", "0"))
        assertEquals(listOf("2", "1", "4"), r.contacts.value.map { it.id })
        assertEquals(r.contacts.value, Repository(app).contacts.value)
    }

    @Test fun saverNamesFileSafelyAndWritesTranscript() {
        val s = SaveManager(AppHost.app)
        fun r(vararg l: TranscriptLine) = CallResult("a/b\\c:d*e?f\"g<h>i|j k", LAN, 0, 1, l.toList(), null, "e")
        val base = priv(SaveManager::class.java, "baseName", CallResult::class.java)
        assertTrue((base.invoke(s, r()) as String).matches(Regex("\\d{8}_\\d{6}_a_b_c_d_e_f_g_h_i_j_k")))
        assertTrue(s.transcriptText(r()).endsWith("-\n（文字起こし結果なし）\n"))
        assertTrue(s.transcriptText(r(TranscriptLine(0, "相手", "やあ"))).matches(Regex("(?s).*-\n\\[\\d\\d:\\d\\d:\\d\\d] 相手: やあ\n")))
    }

    @Test(timeout = 60_000) fun callManagerTakesOneKnownCallAndEndsOnce() {
        Graph.repo.upsert(Contact("P", "Peer")); track(); gps(1, 5f, 35.0)
        val late = priv(CallManager::class.java, "failConnect", String::class.java)
        shut(dial("X"))
        Graph.repo.autoAccept = false; shut(dial("P")); Graph.repo.autoAccept = true
        val b = dial("P")
        poll { st.status == CONNECTED }
        shut(dial("P"))
        late.invoke(c, "late")
        assertEquals(CONNECTED, st.status)
        b.sendJson(5, JSONObject().put("lat", 35.1).put("lon", 139.0))
        poll { (st.distanceM ?: 0f) > 11_000f }
        c.hangup(); c.hangup()
        poll { st.status == IDLE }
        assertEquals(1, generateSequence { runCatching { b.read() }.getOrNull() }.count { it.type == 6 })
        Thread.sleep(300)
        assertEquals(listOf(1, "通話を終了しました"), listOf(c.pendingResults.value.size, st.message))
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
            Graph.repo.relayHost = "127.0.0.1"; Graph.repo.relayPort = it.localPort
            assertFalse(runBlocking { Graph.relay.queryLocation("P") })
            c.startCall(Contact("P", "Peer"), INTERNET)
            poll { st.attempts.isNotEmpty() }
            c.cancelConnecting(); late.invoke(c, "late")
            assertEquals("発信を中止しました", st.message)
        }
    }
}
