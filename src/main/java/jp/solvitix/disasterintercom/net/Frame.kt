package jp.solvitix.disasterintercom.net

/**
 * type selects the frame kind, one of [Protocol]'s; Handshake uses [Protocol.HELLO] for Hello.
 */
data class Frame(val type: Int, val payload: ByteArray)
