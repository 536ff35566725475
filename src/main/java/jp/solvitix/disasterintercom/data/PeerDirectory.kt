/*
 * Keeps the latest location and LAN address for each peer id in an immutable map published through
 * a StateFlow. Each update builds a new map from get(id), so an unknown id starts from an empty
 * PeerInfo.
 */
package jp.solvitix.disasterintercom.data

import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 通信相手の位置と LAN 到達情報を集めた帳簿。相手を識別する id ごとに持つ。
 * 位置は更新時刻が今のもの以上のときだけ採る。
 */
class PeerDirectory {
    private val _peers = MutableStateFlow<Map<String, PeerInfo>>(emptyMap())
    val peers: StateFlow<Map<String, PeerInfo>> = _peers

    fun get(id: String): PeerInfo = _peers.value[id] ?: PeerInfo()

    @Synchronized
    fun updateLocation(id: String, lat: Double?, lon: Double?, time: Long = System.currentTimeMillis()) {
        // A 0.0,0.0 pair is treated as no fix and ignored.
        if (lat == null || lon == null || (lat == 0.0 && lon == 0.0)) return
        val cur = get(id)
        // Equal timestamps still replace: with locTime 1000, time 1000 is taken and 999 is
        // dropped.
        if (time < cur.locTime) return
        _peers.value = _peers.value + (id to cur.copy(lat = lat, lon = lon, locTime = time))
    }

    /** 相手の LAN IP を記録する。来るたびに確認時刻を更新する。 */
    @Synchronized
    fun updateLan(id: String, ip: String) {
        _peers.value = _peers.value + (id to get(id).copy(lanIp = ip, lanSeen = System.currentTimeMillis()))
    }

    fun distanceTo(id: String, me: Location?): Float? {
        val p = get(id)
        if (me == null || !p.hasLocation) return null
        val r = FloatArray(1)
        // hasLocation above ensures lat and lon are non-null, and the result is in meters.
        Location.distanceBetween(me.latitude, me.longitude, p.lat!!, p.lon!!, r)
        return r[0]
    }
}
