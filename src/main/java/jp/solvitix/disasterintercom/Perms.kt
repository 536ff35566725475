/*
 * Reports whether each intercom feature's gating permission is held on the running SDK level, and
 * builds the list of runtime permissions to request. The checks and required() are independent, so
 * required() lists permissions whether or not they are already granted.
 */
package jp.solvitix.disasterintercom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object Perms {
    fun has(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Below Android 12 (S), Bluetooth connect is not a runtime permission, so this returns true
     * without checking.
     */
    fun bluetooth(ctx: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        has(ctx, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * From Android 13 (TIRAMISU), Wi-Fi Direct is gated by NEARBY_WIFI_DEVICES. Earlier versions
     * gate it by fine location instead.
     */
    fun wifiDirect(ctx: Context) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            has(ctx, Manifest.permission.NEARBY_WIFI_DEVICES)
        else has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    fun location(ctx: Context) = has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
    fun mic(ctx: Context) = has(ctx, Manifest.permission.RECORD_AUDIO)

    /** 要求する実行時権限の一覧(SDKレベルに応じて追加) */
    fun required(): Array<String> {
        val l = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            l += Manifest.permission.BLUETOOTH_CONNECT
            l += Manifest.permission.BLUETOOTH_ADVERTISE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            l += Manifest.permission.NEARBY_WIFI_DEVICES
            l += Manifest.permission.POST_NOTIFICATIONS
        }
        return l.toTypedArray()
    }
}
