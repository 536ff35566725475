/*
 * Holds one peer's position and last-known LAN IP, each with the time it was recorded.
 */
package jp.solvitix.disasterintercom.data

data class PeerInfo(
    val lat: Double? = null,
    val lon: Double? = null,
    val locTime: Long = 0L,
    /** 相手の LAN IP。 */
    val lanIp: String? = null,
    val lanSeen: Long = 0L,            // 上の IP を最後に確認した時刻（鮮度の基準）
) {
    val hasLocation get() = lat != null && lon != null

    /** 最後の確認から [LAN_FRESH_MS] 未満なら新しいとみなす。 */
    fun lanFresh(now: Long = System.currentTimeMillis()): Boolean =
        lanIp != null && now - lanSeen < LAN_FRESH_MS

    companion object {
        /**
         * With lanSeen 1000, lanFresh is true up to now 15_999 and false from 16_000.
         */
        const val LAN_FRESH_MS = 15_000L
    }
}
