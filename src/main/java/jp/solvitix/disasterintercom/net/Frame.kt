package jp.solvitix.disasterintercom.net

/**
 * type selects the frame kind; Handshake uses 1 for Hello.
 */
data class Frame(val type: Int, val payload: ByteArray)
