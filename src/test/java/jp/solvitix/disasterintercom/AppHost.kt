package jp.solvitix.disasterintercom

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import jp.solvitix.disasterintercom.service.IntercomService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part, as Android would do it: permissions granted, the service started from the activity's intent. */
object AppHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun grantAll() {
        shadowOf(app).grantPermissions(*Perms.required())
        // The device is online, so the relay route counts as usable.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Starts the service that the app asked for; null when it asked for none. */
    fun startRequestedService(): ServiceController<IntercomService>? {
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedService ?: return null
        return Robolectric.buildService(IntercomService::class.java, intent).create().startCommand(0, 1)
    }
}
