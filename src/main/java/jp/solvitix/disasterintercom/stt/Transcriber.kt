/*
 * Loads the Japanese Vosk model once and creates a transcription session per call. load uses a
 * model-ja directory under the app's external files if one is present and loads it on a daemon
 * thread. Otherwise it unpacks the bundled model-ja asset. status reports progress, and newSession
 * returns null until the model is set.
 */
package jp.solvitix.disasterintercom.stt

import android.content.Context
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.android.StorageService

/**
 * Vosk モデルの読み込みと、1通話ぶんの文字起こし（音声→文字）。
 */
class Transcriber(private val ctx: Context) {

    /**
     * Volatile because it is written on a loader or callback thread and read by newSession.
     */
    @Volatile private var model: Model? = null
    private val _status = MutableStateFlow("音声認識モデル読み込み中…")
    val status: StateFlow<String> = _status

    fun load() {
        runCatching { LibVosk.setLogLevel(LogLevel.WARNINGS) }

        val external = ctx.getExternalFilesDir(null)?.let { File(it, "model-ja") }
        // The directory is accepted only if it contains an am or conf entry.
        val externalOk = external != null && external.isDirectory &&
            (File(external, "am").exists() || File(external, "conf").exists())

        if (externalOk) {
            thread(name = "vosk-load", isDaemon = true) {
                try {
                    model = Model(external!!.absolutePath)
                    _status.value = "文字起こし: 準備完了（オフライン）"
                } catch (e: Exception) {
                    _status.value = "文字起こし: モデル読込失敗 ${e.message}"
                }
            }
        } else {
            // Copies the asset into app storage under "model", then calls back with the loaded
            // model or with an error.
            StorageService.unpack(ctx, "model-ja", "model", { m ->
                model = m; _status.value = "文字起こし: 準備完了（オフライン）"
            }, { _ ->
                _status.value = "文字起こし: モデル未配置（READMEを参照）"
            })
        }
    }

    val ready get() = model != null

    /** 1通話ぶんのセッションを生成。モデル未読込なら null。 */
    fun newSession(onPartial: (String) -> Unit, onFinal: (String) -> Unit): TranscribeSession? {
        val m = model ?: return null
        // Failure to construct a Recognizer also yields null, the same result as an unloaded
        // model.
        return runCatching { TranscribeSession(m, onPartial, onFinal) }.getOrNull()
    }
}
