/*
 * Saves one call's transcript as UTF-8 text and its audio as WAV into a DisasterIntercom folder
 * under Downloads through MediaStore. Both save methods build a file name from the call's start
 * time and contact name. Each then passes a stream-writing lambda to write, which creates a
 * pending entry, streams the body into it and then publishes it. On any failure the entry is
 * removed and null is returned.
 */
package jp.solvitix.disasterintercom.storage

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.solvitix.disasterintercom.call.CallResult

/** 通話記録（文字起こし・音声）をダウンロードフォルダへ保存する。 */
class SaveManager(private val ctx: Context) {

    private val folder = Environment.DIRECTORY_DOWNLOADS + "/DisasterIntercom"
    private val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN)
    private val dt = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN)
    private val hms = SimpleDateFormat("HH:mm:ss", Locale.JAPAN)

    private fun baseName(r: CallResult): String {
        val ts = stamp.format(Date(r.startedAt))
        // Turns backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
        // any whitespace into underscores. For example, the contact "Taro Y/2" becomes "Taro_Y_2"
        // after the timestamp.
        val who = r.contactName.replace(Regex("[\\\\/:*?\"<>|\\s]"), "_")
        return "${ts}_$who"
    }

    fun transcriptText(r: CallResult): String = buildString {
        appendLine("災害インカム 通話記録（文字起こし）")
        appendLine("相手　　: ${r.contactName}")
        appendLine("開始　　: ${dt.format(Date(r.startedAt))}")
        appendLine("終了　　: ${dt.format(Date(r.endedAt))}")
        appendLine("通信方式: ${r.transport.label}")
        appendLine("終了理由: ${r.endReason}")
        appendLine("----------------------------------------")
        // The header is still written, so an empty call yields a file containing only the header
        // and this placeholder line.
        if (r.transcript.isEmpty()) appendLine("（文字起こし結果なし）")
        r.transcript.forEach { e ->
            appendLine("[${hms.format(Date(e.time))}] ${e.speaker}: ${e.text}")
        }
    }

    /** 文字起こし(txt)を保存しパスを返す。 */
    fun saveTranscript(r: CallResult): String? {
        val name = "${baseName(r)}_文字起こし.txt"
        return write(name, "text/plain") { os ->
            os.write(transcriptText(r).toByteArray(Charsets.UTF_8))
        }
    }

    /** 音声(wav)を保存しパスを返す。 */
    fun saveAudio(r: CallResult): String? {
        // Without a recorder there is no audio, so null is returned before any MediaStore entry is
        // created.
        val rec = r.recorder ?: return null
        val name = "${baseName(r)}_音声.wav"
        return write(name, "audio/wav") { os -> rec.writeWav(os) }
    }

    private fun write(name: String, mime: String, body: (OutputStream) -> Unit): String? {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, folder)
            // The pending flag keeps the entry hidden from other apps until the body has been
            // written and the flag is cleared.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            // A null stream is turned into an exception so that the catch block removes the empty
            // entry.
            resolver.openOutputStream(uri)?.use { body(it) } ?: error("open failed")
            // Clearing the pending flag publishes the file. The returned path is relative to
            // shared storage, not absolute.
            values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            "$folder/$name"
        } catch (e: Exception) {
            // Removes the partly written entry. A failure while deleting is ignored so that the
            // method still returns null.
            runCatching { resolver.delete(uri, null, null) }
            null
        }
    }
}
