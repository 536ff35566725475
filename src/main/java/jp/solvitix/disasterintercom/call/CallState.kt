package jp.solvitix.disasterintercom.call

import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.net.TransportType

/** 通話状態（単一のデータクラスでまとめる）。 */
data class CallState(
    val status: CallStatus = CallStatus.IDLE,
    val contact: Contact? = null,
    val transport: TransportType? = null,
    val manualMode: Boolean = false,
    val planReason: String = "",
    val attempts: List<String> = emptyList(),
    val distanceM: Float? = null,
    /** 着信で始まった通話か（false なら発信）。 */
    val incoming: Boolean = false,
    val transcript: List<TranscriptLine> = emptyList(),
    val partial: String = "",
    val pttOn: Boolean = false,
    val remoteTalking: Boolean = false,
    val speaker: Boolean = true,
    val sttReady: Boolean = false,
    val message: String? = null,
)
