/*
 * Tests saving a finished call's transcript and audio from MainActivity. Media is a
 * ContentProvider registered under the "media" authority that keeps each inserted file's bytes in
 * memory, keyed by relative path and display name, so saved files can be read back. AppCall,
 * shared with other tests, grants permissions before the Compose rule launches MainActivity and
 * starts the service the activity requested. Its call helper has a saved contact dial in over LAN
 * until connected. The tests end a call, then either save both files and check the WAV header and
 * content, or decline when nothing was recorded.
 */
package jp.solvitix.disasterintercom.storage

import android.content.*
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.*
import java.nio.*
import java.util.concurrent.atomic.AtomicInteger
import jp.solvitix.disasterintercom.*
import jp.solvitix.disasterintercom.Graph.call as app
import jp.solvitix.disasterintercom.call.CallStatus
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.net.Session
import jp.solvitix.disasterintercom.ui.MainActivity
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowToast

/** The device's MediaStore: keeps each entry's bytes by "RELATIVE_PATH/DISPLAY_NAME". */
class Media : ContentProvider() {
    val saved = mutableMapOf<String, ByteArrayOutputStream>()
    /**
     * Returns the uri extended by "relative_path/_display_name" and registers an output stream for
     * it, so writes through the content resolver collect in saved under that name. A repeated name
     * reuses the same buffer.
     */
    override fun insert(u: Uri, v: ContentValues?) = u.buildUpon().appendPath(v!!.getAsString("relative_path") + "/" + v.getAsString("_display_name")).build()
        .also { Shadows.shadowOf(context!!.contentResolver).registerOutputStream(it, saved.getOrPut(it.lastPathSegment!!, ::ByteArrayOutputStream)) }
    /**
     * Update reports one row and delete none; query and getType return null.
     */
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(u: Uri) = null
    override fun onCreate() = true
}

/** MainActivity and its service up; [call]: a saved contact calls in. */
open class AppCall {
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Permissions are granted in the outer rule, before the Compose rule launches MainActivity.
     */
    @get:Rule val rules = RuleChain.outerRule { s, _ -> AppHost.grantAll(); s }.around(compose)
    /**
     * Lazy, so the service is fetched only after the activity has asked for it.
     */
    val svc by lazy { AppHost.startRequestedService()!! }
    val media by lazy { Robolectric.setupContentProvider(Media::class.java, "media") }

    /**
     * Touches both lazies, so the provider exists and the service runs before each test body.
     */
    @Before fun start() { media; svc }
    @After fun stop() { svc.destroy() }

    lateinit var s: Session

    fun call() {
        Graph.repo.upsert(Contact("PEER0001", "Peer"))
        // Retries the peer's LAN call until the app's server answers, keeping the session in s.
        w { runCatching { s = TestPeer("PEER0001").call()!! }.isSuccess }
        w { app.state.value.status == CallStatus.CONNECTED }
    }

    /**
     * w waits up to 9 s through the Compose rule, and ended waits until the finished call appears
     * in pendingResults.
     */
    fun w(c: () -> Boolean) = compose.waitUntil(9_000, c)
    fun ended() = w { app.pendingResults.value.isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class SaveJobTest : AppCall() {
    @Test fun savesTranscriptAndTheAudioOfBothSides() {
        call()
        val mic = AtomicInteger()
        // Counts the payload bytes of each type 2 frame the app sends; the loop ends when a read
        // fails after hangup.
        val rx = thread { runCatching { while (true) with(s.link.read()) { if (type == 2) mic.addAndGet(payload.size) } } }
        // Five 640-byte frames of 7s make 3200 received bytes, and the type 3 frame that follows
        // must set remoteTalking.
        repeat(5) { s.link.send(2, ByteArray(640) { 7 }) }
        s.link.send(3)
        w { app.state.value.remoteTalking }
        app.pttDown()
        w { mic.get() > 0 }
        app.pttUp()
        app.hangup()
        rx.join(5_000)
        ended()
        val rec = app.pendingResults.value[0].recorder!!
        compose.onNodeWithText("テキスト保存").performClick()
        compose.onNodeWithText("WAV保存").performClick()
        // The latest toast lists the saved names after its first line, text file first and then
        // WAV, and each is looked up in Media.
        val (txt, wav) = ShadowToast.getTextOfLatestToast().lines().drop(1).map { media.saved[it]!!.toByteArray() }
        // Recording length is the 3200 received bytes plus every mic byte the peer got; for
        // example, two 640-byte frames give 3200 + 1280 = 4480.
        val n = 3200 + mic.get()
        val h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // Expects RIFF size 36 + n, sample rate 16000 at offset 24, data size n at offset 40, a
        // 44-byte header, exactly 3200 bytes of 7, a transcript with no recognized text, no
        // pending result left and the recorder's file deleted.
        assertEquals(
            listOf("RIFF", 36 + n, 16000, n, 44 + n, 3200, true, 0, false),
            listOf(String(wav, 0, 4), h.getInt(4), h.getInt(24), h.getInt(40), wav.size, wav.drop(44).count { it.toInt() == 7 },
                String(txt).matches(Regex("災害インカム(.*\n){6}-+\n（文字起こし結果なし）\n")),
                app.pendingResults.value.size, rec.file.exists()),
        )
    }

    @Test fun withNothingRecordedTheAudioStepIsSkipped() {
        call()
        // Sending type 6 right after connecting ends the call with nothing recorded.
        s.link.send(6)
        ended()
        // After the transcript save is declined, no WAV step appears and the result is dropped.
        compose.onNodeWithText("保存しない").performClick()
        compose.onNodeWithText("WAV保存").assertDoesNotExist()
        assertEquals(0, app.pendingResults.value.size)
    }
}
