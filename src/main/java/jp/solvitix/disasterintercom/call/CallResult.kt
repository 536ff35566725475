/*
 * Summarizes one ended call: contact, transport, start and end times, transcript, optional
 * recorder and the reason it ended.
 */
package jp.solvitix.disasterintercom.call

import jp.solvitix.disasterintercom.audio.CallRecorder
import jp.solvitix.disasterintercom.net.TransportType

data class CallResult(
    val contactName: String,
    val transport: TransportType,
    val startedAt: Long,
    val endedAt: Long,
    val transcript: List<TranscriptLine>,
    val recorder: CallRecorder?,
    val endReason: String,
)
