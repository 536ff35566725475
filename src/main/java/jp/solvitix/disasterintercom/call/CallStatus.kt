package jp.solvitix.disasterintercom.call

/**
 * Only three states; ringing for an incoming call is the incoming flag on CallState, not a status.
 */
enum class CallStatus { IDLE, CONNECTING, CONNECTED }
