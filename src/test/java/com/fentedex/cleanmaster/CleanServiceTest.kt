/*
 * Checks the cleaning path under Robolectric: a boot broadcast must start CleanService and
 * schedule a daily alarm, the service must clean in the foreground and stop, and the alarm's
 * broadcast to CleanService26 must clean too. Kills land in the static KillRecorder.killed, so
 * setUp empties it and resets cicle before each test. The two installed packages give one app that
 * may be killed and one system app that must be spared.
 */
package com.fentedex.cleanmaster

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KillRecorder::class])
class CleanServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        KillRecorder.killed.clear()
        // cicle is a global flag, so a true left by an earlier test would let assertTrue(cicle)
        // pass without any clean.
        cicle = false
        installApp(context, "com.example.user", 0)
        installApp(context, "com.example.system", ApplicationInfo.FLAG_SYSTEM)
    }

    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun bootStartsTheCleanAndSetsTheDailyAlarm() {
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(CleanService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        // single fails unless exactly one alarm repeats daily, so scheduling it twice on boot
        // breaks this test.
        val alarm = alarms().single { it.interval == AlarmManager.INTERVAL_DAY }
        val at = Calendar.getInstance()
        at.timeInMillis = alarm.triggerAtTime
        // The trigger must fall at 20:01:01 local time and, by the next check, at most one day
        // ahead, so a time already passed today must move to tomorrow.
        assertEquals(listOf(20, 1, 1), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)))
        val wait = alarm.triggerAtTime - System.currentTimeMillis()
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY)
        assertEquals(CleanService26::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun anotherActionSetsNoAlarm() {
        SensorRestarterBroadcastReceiver26().onReceive(context, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun serviceCleansInTheForegroundAndStops() {
        val service = Robolectric.buildService(CleanService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(listOf("com.example.user"), KillRecorder.killed)
        assertTrue(cicle)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun theAlarmsBroadcastCleans() {
        context.sendBroadcast(Intent(context, CleanService26::class.java))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("com.example.user"), KillRecorder.killed)
    }
}
