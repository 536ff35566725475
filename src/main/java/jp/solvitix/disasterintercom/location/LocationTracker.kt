/*
 * Keeps the latest device position in a StateFlow, fed by GPS and network providers through one
 * shared listener. start first seeds the flow with each enabled provider's last known fix, then
 * subscribes that provider; stop unsubscribes and lets start run again. Every fix passes through
 * accept, which decides whether it replaces the current value.
 */
package jp.solvitix.disasterintercom.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * GPS/ネットワーク位置を低頻度で追い、取得値を保持する。
 * ここではプロバイダの購読だけを担う。
 *
 * 精度（accuracy）が大きく悪化していない、または30秒を超えて経過した
 * 場合のみ値を置換する。
 */
class LocationTracker(private val context: Context) {

    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location

    /**
     * Guards against registering the listener twice; it stays false if start hit a
     * SecurityException, so a later start retries.
     */
    private var started = false

    private val listener = LocationListener { loc -> accept(loc) }

    private fun accept(loc: Location) {
        // Example: current accuracy 5 m, so a fix within 30 s replaces it at 14 m (14 <= 15) but
        // not at 20 m unless its time is more than 30 000 ms newer.
        val cur = _location.value
        // 30秒を超えて経過 or 精度の悪化が10m以内なら置換
        if (cur == null ||
            loc.time - cur.time > 30_000 ||
            loc.accuracy <= cur.accuracy + 10
        ) {
            _location.value = loc
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (started) return
        try {
            // 既知の最終位置をまず即時投入
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (!lm.isProviderEnabled(p)) continue
                lm.getLastKnownLocation(p)?.let { accept(it) }
                // 5秒 / 3m を最小間隔に更新
                lm.requestLocationUpdates(p, 5000L, 3f, listener, Looper.getMainLooper())
            }
            started = true
        } catch (e: SecurityException) {
            // 権限なし: 購読せずに終える
        }
    }

    fun stop() {
        // removeUpdates drops this listener for every provider at once; failures are ignored so
        // stop can always reset started.
        runCatching { lm.removeUpdates(listener) }
        started = false
    }
}
