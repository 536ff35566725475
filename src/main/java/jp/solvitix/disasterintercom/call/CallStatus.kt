package jp.solvitix.disasterintercom.call

/**
 * Only three states; whether a call came in is the incoming flag on CallState, not a status.
 */
enum class CallStatus { IDLE, CONNECTING, CONNECTED }
