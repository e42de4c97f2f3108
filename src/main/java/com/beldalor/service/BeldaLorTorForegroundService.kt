package com.beldalor.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.beldalor.R
import org.torproject.jni.TorService

/**
 * Keeps embedded Tor alive while the app is in the background: an ongoing notification on the
 * beldalor_tor channel (created by the app at start) and TorService started alongside it.
 * EmbeddedTorManager starts it and stops it with stopService.
 */
class BeldaLorTorForegroundService : Service() {
    companion object {
        private const val CHANNEL_ID = "beldalor_tor"
        private const val NOTIFICATION_ID = 1002

        /** May throw where the system refuses a foreground service start. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, BeldaLorTorForegroundService::class.java),
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.tor_notification_title))
            .setContentText(getString(R.string.tor_notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        startService(Intent(this, TorService::class.java))
        return START_STICKY
    }

    override fun onDestroy() {
        stopService(Intent(this, TorService::class.java))
        super.onDestroy()
    }
}
