/*
 * Appends a call's PCM to a timestamped .pcm file as it arrives, counting the bytes written, and
 * later exports the file as WAV or deletes it. append and close are synchronized, so a write never
 * overlaps closing. After close, appended data is silently dropped. writeWav closes first, so the
 * file cannot grow during export.
 */
package jp.solvitix.disasterintercom.audio

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import jp.solvitix.disasterintercom.net.Protocol

/**
 * 通話PCMを逐次ファイルへ追記(終話までRAM滞留させない)。16k/16bit/mono。
 */
class CallRecorder(dir: File) {
    val file = File(dir, "call_${System.currentTimeMillis()}.pcm")
    /**
     * The file is opened at construction, and the constructor throws if it cannot be created.
     */
    private val out = FileOutputStream(file)
    @Volatile var bytes = 0L
        private set

    @Volatile private var closed = false

    @Synchronized fun append(pcm: ByteArray) {
        if (closed) return
        // bytes grows only after a successful write.
        runCatching { out.write(pcm); bytes += pcm.size }
    }

    @Synchronized fun close() {
        if (closed) return
        closed = true
        runCatching { out.close() }
    }

    /**
     * 32000 bytes per second is 16000 samples of 2 bytes each. The division truncates, so 47999
     * bytes gives 1.
     */
    val durationSec: Int get() = (bytes / 32000).toInt()

    fun discard() { close(); file.delete() }

    /** 閉じてから WAV ヘッダ+生データを流す。 */
    fun writeWav(dst: OutputStream) {
        close()
        dst.write(wavHeader(file.length()))
        file.inputStream().use { it.copyTo(dst) }
    }

    /**
     * Builds the 44-byte PCM header. The RIFF size is the data length plus 36, and the byte rate
     * is 16000×1×16/8 = 32000. Both lengths are cast to Int.
     */
    private fun wavHeader(dataLen: Long): ByteArray {
        val sr = Protocol.SAMPLE_RATE; val ch = 1; val bits = 16
        val byteRate = sr * ch * bits / 8
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()); h.putInt((36 + dataLen).toInt()); h.put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(ch.toShort())
        h.putInt(sr); h.putInt(byteRate); h.putShort((ch * bits / 8).toShort()); h.putShort(bits.toShort())
        h.put("data".toByteArray()); h.putInt(dataLen.toInt())
        return h.array()
    }
}
