/*
 * One transcript entry: a timestamp, the speaker label and the spoken text.
 */
package jp.solvitix.disasterintercom.call

data class TranscriptLine(val time: Long, val speaker: String, val text: String)
