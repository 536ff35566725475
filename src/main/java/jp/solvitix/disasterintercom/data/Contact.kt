/*
 * Contact is a contact record that round-trips through org.json. toJson writes null Bluetooth and
 * Wi-Fi Direct fields as empty strings, and fromJson turns blank strings back into null.
 */
package jp.solvitix.disasterintercom.data

import org.json.JSONObject

/** 連絡先。 */
data class Contact(
    val id: String,
    val name: String,              // 表示名
    val btAddress: String? = null, // Bluetooth MAC
    val btName: String? = null,
    val wifiDirectName: String? = null, // Wi-Fi Direct デバイス名
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("btAddress", btAddress ?: "")
        put("btName", btName ?: "")
        put("wifiDirectName", wifiDirectName ?: "")
    }

    companion object {
        /**
         * id is required, and getString throws JSONException when it is absent. A missing name
         * becomes "?".
         */
        fun fromJson(o: JSONObject): Contact = Contact(
            id = o.getString("id"),
            name = o.optString("name", "?"),
            btAddress = o.optString("btAddress").ifBlank { null },
            btName = o.optString("btName").ifBlank { null },
            wifiDirectName = o.optString("wifiDirectName").ifBlank { null },
        )
    }
}
