/*
 * On boot completion, schedules a daily wake-up broadcast aimed at CleanService26 for 20:01:01
 * local time, the next such moment from now, and on API 23 and up also sets a one-off exact alarm
 * for that moment.
 */
package com.fentedex.cleanmaster

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import android.support.annotation.RequiresApi

import java.util.Calendar

class SensorRestarterBroadcastReceiver26 : BroadcastReceiver() {

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action is ignored; a null intent throws at the !! before the comparison.
        if (intent!!.action == "android.intent.action.BOOT_COMPLETED") {


            // With request code 0 and no flags, a matching existing PendingIntent is reused, and
            // setRepeating replaces any earlier alarm set for it, so repeated boots keep one daily
            // alarm.
            val broadcastIntent = PendingIntent.getBroadcast(context, 0, Intent(context, CleanService26::class.java), 0)
            val alarmManager = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()

            // Milliseconds keep their current value. Booting at 21:30 gives 20:01:01 today,
            // already past, so the check below moves it to tomorrow; booting at 09:00 keeps today.
            calendar.set(Calendar.HOUR_OF_DAY, 20)
            calendar.set(Calendar.MINUTE, 1)
            calendar.set(Calendar.SECOND, 1)

            // if today's time has already passed, schedule for tomorrow
            if (calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.DATE, 1)
            }
            if (alarmManager != null) {
                // From API 19 repeating alarms are inexact, so delivery may drift from 20:01:01.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, broadcastIntent)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 this exact alarm can fire even while the device is idle in Doze.
                    // Its own request code keeps it from replacing the daily alarm above.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis,
                        PendingIntent.getBroadcast(context, 1, Intent(context, CleanService26::class.java), 0))
                }
            }
        }
    }
}
