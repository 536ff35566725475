/*
 * Runs a call's audio. beginCall puts the audio manager in communication mode and starts a
 * streaming AudioTrack, which play() feeds with received PCM. startCapture runs a daemon thread
 * that reads the microphone and hands over whole frames. The capture thread and its callers share
 * the capturing flag, and clearing it ends the loop, after which the thread stops and releases the
 * recorder and its effects. endCall undoes beginCall in this order: capture, track, speaker route,
 * then mode. play() does nothing while track is null, which is before beginCall or after endCall.
 */
package jp.solvitix.disasterintercom.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import jp.solvitix.disasterintercom.net.Protocol
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * 16kHz/16bit/mono PCM のAEC付き再生+送話キャプチャ。
 */
@SuppressLint("MissingPermission")
class AudioEngine(private val ctx: Context) {
    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var track: AudioTrack? = null
    private var captureThread: Thread? = null
    /**
     * This is volatile because callers set and clear it, while the capture thread reads it in its
     * loop and also clears it on a read error.
     */
    @Volatile private var capturing = false

    fun beginCall(speaker: Boolean) {
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeaker(speaker)
        val min = AudioTrack.getMinBufferSize(
            Protocol.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(Protocol.SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(max(min, 6400))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.play() }
    }

    /**
     * On Android 12 and later, turning the speaker on selects the built-in speaker only if it is
     * listed as a communication device; otherwise routing is left unchanged. Turning it off clears
     * any chosen device. Older versions use the speakerphone flag.
     */
    fun setSpeaker(on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (on) {
                am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { am.setCommunicationDevice(it) }
            } else am.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = on
        }
    }

    /**
     * Write errors are swallowed, so a failed or released track simply drops the audio.
     */
    fun play(pcm: ByteArray) {
        runCatching { track?.write(pcm, 0, pcm.size) }
    }

    /** onFrame は640バイト(20ms)単位。 */
    fun startCapture(onFrame: (ByteArray) -> Unit): Boolean {
        // A repeat call while capturing starts no second thread, and the new onFrame is never
        // used.
        if (capturing) return true
        val min = AudioRecord.getMinBufferSize(
            Protocol.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                Protocol.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, max(min, 5120)
            )
        } catch (e: Exception) { return false }
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return false }
        // Effects attach to the recorder's session; if unavailable or failing, capture continues
        // without them. They are released with the recorder.
        val effects = mutableListOf<AudioEffect>()
        if (NoiseSuppressor.isAvailable()) runCatching {
            NoiseSuppressor.create(rec.audioSessionId)?.also { effects += it }?.enabled = true
        }
        if (AcousticEchoCanceler.isAvailable()) runCatching {
            AcousticEchoCanceler.create(rec.audioSessionId)?.also { effects += it }?.enabled = true
        }
        // The flag is set before the thread starts so its loop runs; stopCapture clears it.
        capturing = true
        captureThread = thread(name = "mic", isDaemon = true) {
            rec.startRecording()
            val buf = ByteArray(Protocol.FRAME_BYTES)
            try {
                while (capturing) {
                    var off = 0
                    // Fills exactly 640 bytes (320 samples, 20 ms at 32000 bytes/s); a failed read
                    // or a stop leaves a partial frame, which is dropped. A read error (negative)
                    // ends the capture, since the recorder does not recover from it.
                    while (off < buf.size && capturing) {
                        val n = rec.read(buf, off, buf.size - off)
                        if (n < 0) capturing = false
                        if (n <= 0) break
                        off += n
                    }
                    // The frame is copied because buf is overwritten by the next read, while
                    // onFrame, which runs on this thread, may keep the array.
                    if (off == buf.size) onFrame(buf.copyOf())
                }
            } finally {
                runCatching { rec.stop() }
                effects.forEach { runCatching { it.release() } }
                rec.release()
            }
        }
        return true
    }

    fun stopCapture() {
        capturing = false
        // The join waits at most 500 ms. A thread still blocked in read finishes and releases the
        // recorder by itself later.
        captureThread?.join(500)
        captureThread = null
    }

    fun endCall() {
        stopCapture()
        runCatching { track?.stop() }
        track?.release()
        track = null
        setSpeaker(false)
        am.mode = AudioManager.MODE_NORMAL
    }
}
