package jp.solvitix.disasterintercom.net

import jp.solvitix.disasterintercom.data.Contact

/**
 * 通信トランスポートの抽象化（オフラインの住民間P2P連絡網）。
 *
 * Bluetooth / Wi-Fi Direct（端末間P2P）や LAN を同じ形で扱う。
 * インターネットは「中継・広域補完」としての経路（[TransportType.INTERNET]）。
 */
interface Transport {
    /**
     * Key used when ranking routes: TransportSelector.plan returns TransportType values, not
     * Transport instances.
     */
    val type: TransportType

    /** 相手との疎通で使うタイムアウト(ms)。 */
    val connectTimeoutMs: Long

    /** その連絡先がこのトランスポートで疎通可能かのヒント。 */
    fun isAvailable(contact: Contact): Boolean

    /** 接続(確立＋Hello交換済み)して返す。相手到達不能・拒否なら失敗。 */
    suspend fun open(contact: Contact, me: Hello): Session?

    /** 起動時の立ち上げ。既定では何もしない。 */
    fun start() {}

    /** これ以上接続を受けない。既定では何もしない。 */
    fun stop() {}

    /** リソース解放。既定では何もしない。 */
    fun teardown() {}
}
