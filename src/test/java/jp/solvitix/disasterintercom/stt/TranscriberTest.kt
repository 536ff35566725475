/*
 * Checks that, with no speech model present, the transcriber reports so, calls still connect and
 * end with sttReady false, and the result screen says there is no transcript. AppCall supplies the
 * activity, service, incoming call and wait helpers.
 */
package jp.solvitix.disasterintercom.stt

import androidx.compose.ui.test.onNodeWithText
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.storage.AppCall
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscriberTest : AppCall() {
    @Test fun withoutAModelCallsGoOnWithoutATranscript() {
        // idling runs the status posted to the main looper
        w { compose.waitForIdle(); Graph.transcriber.status.value.contains("モデル未配置") }
        call()
        assertFalse(Graph.call.state.value.sttReady)
        // One silent frame, then type 6, ends the call with nothing recognized.
        s.link.send(2, ByteArray(640)); s.link.send(6)
        ended()
        compose.onNodeWithText("文字起こし結果はありません。", substring = true).assertExists()
    }
}
