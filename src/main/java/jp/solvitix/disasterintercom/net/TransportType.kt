/*
 * Lists the four transport kinds, each with a short display label and a note on range and
 * requirements.
 */
package jp.solvitix.disasterintercom.net

/**
 * 通信経路の種別。
 * label は短い表示名、rangeNote は使い分けの目安。
 */
enum class TransportType(val label: String, val rangeNote: String) {
    BLUETOOTH("Bluetooth", "近距離 〜約30m・圏外でも可"),
    WIFI_DIRECT("Wi-Fi Direct", "中距離 〜約150m・圏外でも可"),
    LAN("Wi-Fi/LAN", "同じWi-Fi・避難所LAN・テザリング内"),
    INTERNET("インターネット中継", "距離無制限・モバイル回線/Wi-Fiが必要"),
}
