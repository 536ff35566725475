/*
 * Turns an optional distance and whether the peer is seen on the LAN into an ordered list of
 * transport types to try. plan picks one of three fixed orders by comparing distance with BT_MAX_M
 * and WFD_MAX_M, puts LAN first when visible, then keeps only types in available, in order.
 */
package jp.solvitix.disasterintercom.net

/**
 * 距離と可視性から「今どの経路を試すか」を決める。
 *  – 同じLAN上に相手が見えていれば LAN最優先、続いて距離に応じた近距離無線、最後に中継。
 *  – 距離が既知なら帯域を合わせる: 近距離=Bluetooth優先 / 中距離=Wi-Fi Direct優先 / 遠距離=中継優先。
 *  – 距離が不明なら中継優先。
 * これは**順序の提案**であり、端末が持っているトランスポートだけに絞って返す。
 */
object TransportSelector {

    const val BT_MAX_M = 30f        // Bluetoothが現実的に届く目安
    const val WFD_MAX_M = 150f      // Wi-Fi Directの想定。超えたら中継へ寄せる

    data class Plan(
        val order: List<TransportType>,
        val distanceM: Float?,
        val reason: String,
    )

    fun plan(distanceM: Float?, lanVisible: Boolean, available: Set<TransportType>): Plan {
        val near = listOf(TransportType.BLUETOOTH, TransportType.WIFI_DIRECT, TransportType.INTERNET)
        val mid = listOf(TransportType.WIFI_DIRECT, TransportType.BLUETOOTH, TransportType.INTERNET)
        val far = listOf(TransportType.INTERNET, TransportType.WIFI_DIRECT, TransportType.BLUETOOTH)

        val (desired, reason) = when {
            // With LAN visible, 20m gives LAN, Bluetooth, Wi-Fi Direct, Internet, while an unknown
            // or 200m distance uses the mid order, not relay first.
            lanVisible -> listOf(TransportType.LAN) + (if (distanceM != null && distanceM <= BT_MAX_M) near else mid) to
                "同じネットワーク上に相手を検出"
            distanceM == null -> far to "相手の位置が不明"
            distanceM <= BT_MAX_M -> near to "距離 ${fmt(distanceM)}（Bluetooth圏内）"
            distanceM <= WFD_MAX_M -> mid to "距離 ${fmt(distanceM)}（Wi-Fi Direct圏内）"
            else -> far to "距離 ${fmt(distanceM)}（近距離無線の圏外）"
        }
        // 望ましい順のうち、今の端末が実際に持っているものだけ残す
        val order = desired.distinct().filter { it in available }
        return Plan(order, distanceM, reason)
    }

    /**
     * Below a kilometre the metres are truncated, so 999.9 shows "999m" and 1500 shows "1.5km".
     */
    fun fmt(m: Float) = if (m < 1000f) "${m.toInt()}m" else "%.1fkm".format(m / 1000f)
}
