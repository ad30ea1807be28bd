package com.fentedex.cleanmaster

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.IBinder

/**
 * Started at boot: cleans once in the foreground, then stops.
 */
class CleanService : Service() {

    companion object {
        private const val CHANNEL_ID = "clean"

        /**
         * Kills the background processes of every non-system app except this one, as the Kill
         * button does, then sets cicle so that an open boost screen refreshes its gauges.
         */
        fun clean(context: Context) {
            val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (appInfo in context.packageManager.getInstalledApplications(0)) {
                if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && appInfo.packageName != context.packageName) {
                    actManager.killBackgroundProcesses(appInfo.packageName)
                }
            }
            cicle = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.clean_channel), NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            val notification = Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_delete)
                .setContentTitle(getString(R.string.clean_channel))
                .build()
            startForeground(1, notification)
        }
        clean(this)
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
