/*
 * Drives MainActivity through Robolectric and reads the views of the boost and cache screens.
 * setFreeMemory fixes total memory at 4096 MB, so the RAM gauge can be checked exactly: 1024 MB
 * free reads 25.0% with bar 25, and 2048 MB reads 50.0%. The CPU figure depends on the host, so
 * tests only check that its text agrees with its own bar. Kills and cicle are static and are reset
 * in setUp.
 */
package com.fentedex.cleanmaster

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KillRecorder::class])
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        KillRecorder.killed.clear()
        cicle = false
        setFreeMemory(context, 1024)
    }

    private fun launch(): MainActivity {
        // The launcher intent starts the activity as a user would, and setup() takes it through
        // create, start and resume so the fragments and their views exist.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Also the README's start command: prints what the screen shows. */
    @Test
    fun showsBothScreensWithTheirNumbers() {
        val activity = launch()
        println(activity.text(R.id.CpuPorcent) + "\n" + activity.text(R.id.RamPorcent) + "\nCache: " + activity.text(R.id.textPorcent))
        val cpu = activity.findViewById<ProgressBar>(R.id.progressBarCpu).progress
        assertTrue(activity.text(R.id.CpuPorcent).startsWith("$cpu% free\n Cores: "))
        assertTrue(activity.text(R.id.RamPorcent).startsWith("25.0% Free \n1024MB of 4096MB"))
        assertEquals(25, activity.findViewById<ProgressBar>(R.id.progressBarRam).progress)
        val cache = activity.findViewById<ProgressBar>(R.id.CacheBar).progress
        assertEquals("$cache%", activity.text(R.id.textPorcent))
    }

    @Test
    fun killCleansOtherAppsAndRefreshesTheGauges() {
        installApp(context, "com.example.user", 0)
        installApp(context, "com.example.system", ApplicationInfo.FLAG_SYSTEM)
        val activity = launch()
        // Memory changes after launch, so the 50.0% text can only come from the refresh that the
        // Kill button does, not from the first draw.
        setFreeMemory(context, 2048)
        activity.findViewById<Button>(R.id.Kill).performClick()
        assertEquals(listOf("com.example.user"), KillRecorder.killed)
        assertTrue(activity.text(R.id.RamPorcent).startsWith("50.0% Free \n2048MB"))
        val cpu = activity.findViewById<ProgressBar>(R.id.progressBarCpu).progress
        assertTrue(activity.text(R.id.CpuPorcent).startsWith("$cpu% free\n Cores: "))
    }

    @Test
    fun aCleanRefreshesAnOpenScreenOnTheNextTick() {
        val activity = launch()
        setFreeMemory(context, 3072)
        context.sendBroadcast(Intent(context, CleanService26::class.java))
        // Idling delivers the broadcast, which cleans and sets cicle, but the text still shows the
        // launch value of 25.0% until the screen's next tick.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.text(R.id.RamPorcent).startsWith("25.0%"))
        // Advancing the clock one second runs the pending tick, which sees cicle and redraws with
        // 3072 MB free, that is 75.0%.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(activity.text(R.id.RamPorcent).startsWith("75.0% Free \n3072MB"))
    }

    /** On API 35 the hidden call takes other arguments and fails, so the gauge must not show 100%. */
    @Test
    fun cacheClearResetsTheStoredValueAndKeepsTheGaugeWhenNothingIsFreed() {
        val activity = launch()
        val shown = activity.text(R.id.textPorcent)
        activity.findViewById<Button>(R.id.CacheClear).performClick()
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, context.getSharedPreferences("MyPref", 0).getInt("cpuTr", -1))
        assertEquals(shown, activity.text(R.id.textPorcent))
        assertEquals(shown, "${activity.findViewById<ProgressBar>(R.id.CacheBar).progress}%")
    }
}
