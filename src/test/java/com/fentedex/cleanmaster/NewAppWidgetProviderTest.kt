/*
 * Checks the home-screen widget: onUpdate must fill the RAM and CPU bars, the update button must
 * ask for another update of the same id, and the clean button must open MainActivity.
 * WidgetRecorder keeps every RemoteViews sent to the manager, and update() applies the latest one
 * to a throwaway FrameLayout so its views can be read and clicked like ordinary ones. The
 * CPU-usage helper shared by the widget and SecondFragment, and the /proc/stat path below API 26,
 * are pinned as well.
 */
package com.fentedex.cleanmaster

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetRecorder::class])
class NewAppWidgetProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        WidgetRecorder.updates.clear()
        setFreeMemory(context, 1024)
    }

    private fun update(): View {
        NewAppWidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(7))
        return WidgetRecorder.updates.last().apply(context, FrameLayout(context))
    }

    private fun View.bar(id: Int) = findViewById<ProgressBar>(id).progress

    @Test
    fun onUpdateSetsBothBars() {
        val widget = update()
        assertEquals(25, widget.bar(R.id.progressBarRam))
        assertTrue(widget.bar(R.id.progressBarCpu) in 0..100)
    }

    @Test
    fun updateButtonBringsOnUpdateBackForItsId() {
        update().findViewById<View>(R.id.updateBtnWid).performClick()
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.action)
        assertArrayEquals(intArrayOf(7), sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        // The click only queues the broadcast; idling the main looper delivers it, and a second
        // recorded update shows that onUpdate ran again.
        ShadowLooper.idleMainLooper()
        assertEquals(2, WidgetRecorder.updates.size)
    }

    @Test
    fun cleanButtonOpensMainActivity() {
        update().findViewById<View>(R.id.cleanBtnWid).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun cpuUsageAveragesTheCoresAfterTheAggregate() {
        // The first entry is the aggregate and is left out; both copies of the helper must give
        // the same 26, and an array holding only the aggregate gives 0.
        val usages = floatArrayOf(0.9f, 0.5f, -1f, 0.3f)
        assertEquals(26, NewAppWidgetProvider.getCpuUsage(usages))
        assertEquals(26, SecondFragment().getCpuUsage(usages))
        assertEquals(0, NewAppWidgetProvider.getCpuUsage(floatArrayOf(0.9f)))
        assertEquals(0, SecondFragment().getCpuUsage(floatArrayOf(0.9f)))
    }

    /** Below API 26 the CPU bar is 100 less the cores' active share of /proc/stat since boot. */
    @Test
    fun belowApi26TheCpuBarComesFromProcStat() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            val bar = update().bar(R.id.progressBarCpu)
            // Each per-core line is split on single spaces and its first eight counters summed,
            // with user, nice and system counted as active.
            val shares = File("/proc/stat").readLines().filter { it.matches(Regex("cpu\\d+ .*")) }.map { line ->
                val jiffies = line.split(" ").drop(1).take(8).map { it.toFloat() }
                (jiffies[0] + jiffies[1] + jiffies[2]) / jiffies.sum()
            }
            // A tolerance of 1.5 points allows for the counters moving between the widget's read
            // and this one.
            assertEquals(100 - shares.sum() * 100 / shares.size, bar.toFloat(), 1.5f)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
