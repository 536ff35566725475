package jp.solvitix.disasterintercom.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.Perms
import jp.solvitix.disasterintercom.R
import jp.solvitix.disasterintercom.ui.MainActivity

/** 常駐して位置追跡・全経路の待受・文字起こしモデルを動かすフォアグラウンドサービス。 */
class IntercomService : Service() {
    private val transports get() = Graph.call.transports.values

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_running))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // 許可済みの権限に応じた種別だけを宣言する
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        if (Perms.mic(this)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (Perms.location(this)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        ServiceCompat.startForeground(this, 1, n, types)

        Graph.location.start()
        transports.forEach { it.start() }
        Graph.transcriber.load()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        transports.forEach { it.stop() }
        Graph.location.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "intercom"

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, IntercomService::class.java))
        }
    }
}
