/*
 * Runs Vosk recognition for one call on a single worker thread, so the recognizer is never used
 * from two threads at once. feed queues PCM chunks, flush queues a final result, and close queues
 * a last final result before releasing the recognizer. Partial text goes to onPartial and
 * completed utterances go to onFinal.
 */
package jp.solvitix.disasterintercom.stt

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jp.solvitix.disasterintercom.net.Protocol
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * 1通話ぶんの文字起こしセッション。
 * 1本の単一スレッドExecutorで音声チャンクの認識を直列に行う。
 * これでClose中の認識を回避する。
 */
class TranscribeSession(
    model: Model,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
) {
    /**
     * Incoming PCM must use the Protocol.SAMPLE_RATE rate.
     */
    private val rec = Recognizer(model, Protocol.SAMPLE_RATE.toFloat())
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Becomes true only inside close's queued task, so tasks queued earlier still run.
     */
    @Volatile private var closed = false

    fun feed(pcm: ByteArray) {
        if (closed) return
        // Absorbs rejection from an executor that has already been shut down.
        runCatching {
            exec.execute {
                if (closed) return@execute
                if (rec.acceptWaveForm(pcm, pcm.size)) {
                    emitFinal(rec.result)
                } else {
                    onPartial(clean(JSONObject(rec.partialResult).optString("partial")))
                }
            }
        }
    }

    fun flush() {
        if (closed) return
        runCatching {
            exec.execute {
                if (!closed) emitFinal(rec.finalResult)
            }
        }
    }

    private fun emitFinal(json: String) {
        val t = clean(JSONObject(json).optString("text"))
        // Clears the partial display before the final result is delivered. Blank finals are
        // dropped.
        onPartial("")
        if (t.isNotBlank()) onFinal(t)
    }

    /**
     * Removes the spaces Vosk puts between words, so "こんにちは 世界" becomes "こんにちは世界".
     */
    private fun clean(s: String) = s.replace(" ", "").trim()

    /** 終了処理。実行中の認識が終わってから解放する。 */
    fun close() {
        // 直列スレッドのキュー内で最終結果を出してからclose
        runCatching {
            exec.execute {
                if (!closed) {
                    runCatching { emitFinal(rec.finalResult) }
                }
                closed = true
                rec.close()
            }
        }
        // Queued tasks, including the close task, still run after shutdown. The caller waits up to
        // 3 seconds for them.
        exec.shutdown()
        runCatching { exec.awaitTermination(3, TimeUnit.SECONDS) }
    }
}
