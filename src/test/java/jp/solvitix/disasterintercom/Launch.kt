package jp.solvitix.disasterintercom

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import java.time.Duration
import jp.solvitix.disasterintercom.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app with Robolectric as its host (not a test; run by the README's start command):
 * the Application and MainActivity with every runtime permission granted, IntercomService from the
 * intent the activity asked for. The relay given by -Drelay.host / -Drelay.port is saved through
 * Repository first, as a user would in Settings. The app then runs on its main looper for
 * -Dlaunch.seconds (serving LAN, Bluetooth and relay calls), and the screen is written to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun run() {
        AppHost.grantAll()
        System.getProperty("relay.host")?.let { Graph.repo.relayHost = it }
        System.getProperty("relay.port")?.let { Graph.repo.relayPort = it.toInt() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = AppHost.startRequestedService()
        println("app started: id ${Graph.repo.myId}, service ${service != null}")
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("launch.seconds") ?: "10").toLong()
        while (System.currentTimeMillis() < end) {
            main.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        main.idle()
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/screen.png")
        service?.destroy()
    }
}
