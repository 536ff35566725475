/*
 * Serializes a peer's id, name and optional coordinates to JSON bytes and parses them back;
 * coordinates are written only when both are present.
 */
package jp.solvitix.disasterintercom.net

import org.json.JSONObject

data class Hello(val id: String, val name: String, val lat: Double?, val lon: Double?) {
    fun toBytes(): ByteArray = JSONObject().apply {
        put("id", id); put("name", name)
        if (lat != null && lon != null) { put("lat", lat); put("lon", lon) }
    }.toString().toByteArray()

    companion object {
        // Malformed JSON or a missing id yields null, a missing name becomes "?", and lat and lon
        // are each read on their own.
        fun parse(b: ByteArray): Hello? = runCatching {
            val o = JSONObject(String(b))
            Hello(o.getString("id"), o.optString("name", "?"),
                if (o.has("lat")) o.getDouble("lat") else null,
                if (o.has("lon")) o.getDouble("lon") else null)
        }.getOrNull()
    }
}
