package jp.solvitix.disasterintercom.net

/** ワイヤフレームの種別。 */
object Protocol {
    const val HELLO = 0x01      // 接続の先頭で交換する挨拶JSON
    const val AUDIO = 0x02      // 音声フレーム
    const val PTT_ON = 0x03     // 発話を開始
    const val PTT_OFF = 0x04    // 発話を終了
    const val LOC = 0x05        // 位置情報JSON
    const val BYE = 0x06        // 終了
    const val PING = 0x08       // キープアライブ

    // リレーとやりとりする制御フレーム
    const val REG = 0x14        // 着信用の常時登録 {id, lat?, lon?}
    const val LOCQ = 0x15       // {id, target} — 相手の最終GPSを問い合わせ
    const val LOCR = 0x16       // リレーからの応答 {lat?, lon?, ts?, online?}
    const val JOIN = 0x17       // セッションへの参加 {id, session, target?}
    const val RING = 0x18       // リレー→待ち受け中の端末へ着信通知 {session}

    /**
     * 1 shl 20 = 1,048,576 bytes.
     */
    const val MAX_PAYLOAD = 1 shl 20 // 1MB
    const val SAMPLE_RATE = 16000
    /**
     * 16000 samples/s × 0.02 s = 320 samples, × 2 bytes each = 640 bytes per 20 ms frame.
     */
    const val FRAME_BYTES = 640 // 16000Hz * 20ms * 16bit * mono
}
