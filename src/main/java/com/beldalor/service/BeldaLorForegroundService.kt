package com.beldalor.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.beldalor.BeldaLorApp
import com.beldalor.R

/**
 * Mesh keepalive: an ongoing notification on the beldalor_presence channel keeps the process, its
 * TCP server and presence alive while Tor or background presence is on. BeldaLorApp starts and
 * stops it, and decides in onForegroundServiceStopped whether to start it again.
 */
class BeldaLorForegroundService : Service() {
    companion object {
        private const val CHANNEL_ID = "beldalor_presence"
        private const val NOTIFICATION_ID = 1001

        /** May throw where the system refuses a foreground service start. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, BeldaLorForegroundService::class.java),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BeldaLorForegroundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.presence_notification_title))
            .setContentText(getString(R.string.presence_notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        (application as BeldaLorApp).onForegroundServiceStopped()
    }
}
