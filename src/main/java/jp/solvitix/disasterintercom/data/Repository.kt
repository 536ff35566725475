/*
 * Stores the device id, user settings and contact list in the private SharedPreferences file
 * "intercom". Contacts are kept as a JSON array string and mirrored in a StateFlow, which every
 * upsert or delete replaces after writing.
 */
package jp.solvitix.disasterintercom.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

class Repository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("intercom", Context.MODE_PRIVATE)

    /** 自分を表す ID。未保存なら英数 8 文字を採って保存し、以後ずっと同じ値を返す。 */
    val myId: String = prefs.getString("myId", null) ?: run {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"   // 読み違えやすい 0,O,1,I を外す
        // Picks 8 characters from a 32-symbol alphabet only when no id is saved, and later
        // launches read the saved value.
        val id = (1..8).map { chars.random() }.joinToString("")
        prefs.edit().putString("myId", id).apply()
        id
    }

    /**
     * Loaded once at construction, and later changes reach it only through save.
     */
    private val _contacts = MutableStateFlow(load())
    val contacts: StateFlow<List<Contact>> = _contacts

    var myName: String
        get() = prefs.getString("myName", null) ?: "未設定"
        set(v) { prefs.edit().putString("myName", v).apply() }

    // 中継サーバー（リレー）の host と port。host は前後の空白を除いて保存し、port の既定は 50600。
    var relayHost: String
        get() = prefs.getString("relayHost", "") ?: ""
        set(v) { prefs.edit().putString("relayHost", v.trim()).apply() }

    var relayPort: Int
        get() = prefs.getInt("relayPort", 50600)
        set(v) { prefs.edit().putInt("relayPort", v).apply() }

    var autoAccept: Boolean
        get() = prefs.getBoolean("autoAccept", true)
        set(v) { prefs.edit().putBoolean("autoAccept", v).apply() }

    fun contact(id: String): Contact? = _contacts.value.firstOrNull { it.id == id }

    fun upsert(c: Contact) {
        // Removing any entry with the same id first makes this an insert or replace, and the list
        // is then re-sorted by name.
        val list = _contacts.value.filterNot { it.id == c.id } + c
        save(list.sortedBy { it.name })
    }

    fun delete(id: String) {
        save(_contacts.value.filterNot { it.id == id })
    }

    private fun load(): List<Contact> {
        // When nothing is stored, this yields an empty list.
        val arr = JSONArray(prefs.getString("contacts", "[]") ?: "[]")
        return (0 until arr.length()).map { Contact.fromJson(arr.getJSONObject(it)) }
    }

    private fun save(list: List<Contact>) {
        prefs.edit().putString("contacts", JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()).apply()
        // apply writes to disk asynchronously, while the flow updates at once.
        _contacts.value = list
    }
}
