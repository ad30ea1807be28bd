/*
 * Fills a home-screen widget with two progress bars, one for CPU and one for free RAM, and wires
 * its two buttons to refresh the widget or open MainActivity. Each onUpdate, or a tap on the
 * refresh button that broadcasts back to this provider, runs updateAppWidget once per widget id.
 * That call reads CPU data from sysfs or /proc/stat and memory from ActivityManager, then pushes a
 * single RemoteViews. On API 26 and up the CPU bar comes from per-core scaling frequencies. Below
 * that it comes from tick deltas against mPrevCoreStats, which the companion keeps between calls,
 * so the first reading covers ticks since boot.
 */
package com.fentedex.cleanmaster

import android.app.ActivityManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

import java.io.BufferedReader
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.regex.Pattern

/**
 * Implementation of App Widget functionality.
 */
class NewAppWidgetProvider : AppWidgetProvider() {
    companion object {
        private var mPrevCoreStats: ArrayList<CoreStat>? = null

        internal fun updateAppWidget(
            context: Context, appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.new_app_widget_provider)

            // CPU ve RAM güncelleme butonu için tıklama olayını tanımla
            val intent = Intent(context, NewAppWidgetProvider::class.java)
            // AppWidgetProvider routes this action with EXTRA_APPWIDGET_IDS to onUpdate, so a tap
            // on the refresh button re-runs this method for just this widget.
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val ids = intArrayOf(appWidgetId)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            // Using appWidgetId as the request code keeps one PendingIntent per widget, and
            // FLAG_UPDATE_CURRENT replaces its extras if one already exists.
            val pendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            views.setOnClickPendingIntent(R.id.updateBtnWid, pendingIntent)

            var pIntent = PendingIntent.getActivity(
                context, 0,
                Intent(Intent.ACTION_VIEW), 0
            )

            // This intent for opening MainActivity is the one bound to the clean button.
            pIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0)
            views.setOnClickPendingIntent(R.id.cleanBtnWid, pIntent)


            views.setProgressBar(R.id.progressBarCpu, 100, 0, false)

            views.setProgressBar(R.id.progressBarRam, 100, 0, false)

            //CPU kullanım bilgisini al
            val sonuc = readUsage()

            //RAM Bilgisini al
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            //Android sürümü ve doğru API için CPU kullanımını göster
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//Android 8 Api 26
                // The sum of each core's position between its min and max frequency, as 0 to 100.
                // A core whose files read as 0, or whose min equals max, adds 0.
                var deger = 0
                for (x in 0 until numCores) {
                    if (takeMaxCpuFreq(x) - takeMinCpuFreq(x) == 0)
                        deger += 0
                    else
                        deger += (takeCurrentCpuFreq(x) - takeMinCpuFreq(x)) * 100 / (takeMaxCpuFreq(x) - takeMinCpuFreq(x))
                }
                // The bar shows 100 minus the average core percentage. For example, 4 cores at 50
                // each give deger 200, then 200*100/400 = 50, so the bar is set to 50.
                views.setProgressBar(
                    R.id.progressBarCpu,
                    100,
                    100 - deger * 100 / (100 * numCores),
                    false
                )
            }
            //Android 8 dan düşük sürümler
            else {
                // sonuc is a tick-based busy percentage from getCpuUsage, so the bar likewise
                // shows 100 minus load.
                views.setProgressBar(R.id.progressBarCpu, 100, 100 - sonuc, false)
            }

            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            //Kullanılabilir Ram sayısı bilgisini al
            val availableRam = memoryInfo.availMem

            //Kullanılabilir ram sayısını yüzde cinsinden al
            val freeRamYuzdelik = Math.round(availableRam.toDouble() * 100 / memoryInfo.totalMem).toFloat()

            // The bar shows the free share of RAM. For example, 1.5 GB available of 4 GB gives
            // 37.5, which rounds to 38.
            views.setProgressBar(R.id.progressBarRam, 100, freeRamYuzdelik.toInt(), false)

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)


        }

        /**
         * Returns -1 on API 26 and up. updateAppWidget only uses the result in the branch below
         * 26.
         */
        private fun readUsage(): Int {
            //Sadece Android 8 altı için işlem yap
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                return getCpuUsage()
            }
            return -1
        }

        /**
         * Sums current frequencies of the first cores and divides by core 0's max times the core
         * count, using integer division. For example, 2 cores at 1.0 and 2.0 GHz with a 2.0 GHz
         * max give 3/4, which is 0. It returns -1 on any exception.
         */
        private fun readUsageFrequency(cores: Int): Int {
            val usage: Float

            try {
                var frecAvg = 0
                for (i in 0 until cores) {
                    frecAvg += takeCurrentCpuFreq(i)
                }

                val max = takeMaxCpuFreq(0)
                takeMinCpuFreq(0)
                frecAvg /= max * cores

                usage = frecAvg.toFloat()
            } catch (e: Exception) {
                return -1
            }

            return usage.toInt()
        }

        private fun takeCurrentCpuFreq(i: Int): Int {
            return readIntegerFile("/sys/devices/system/cpu/cpu$i/cpufreq/scaling_cur_freq")
        }

        private fun takeMaxCpuFreq(i: Int): Int {
            return readIntegerFile("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
        }

        private fun takeMinCpuFreq(i: Int): Int {
            return readIntegerFile("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_min_freq")
        }

        //ram,cpu bazı helpers fonksiyonlar
        private fun readIntegerFile(filePath: String): Int {
            try {

                BufferedReader(InputStreamReader(FileInputStream(filePath)), 1000).use { reader ->

                    val line = reader.readLine()

                    return Integer.parseInt(line)
                }
            } catch (e: Exception) {

                return 0
            }

        }

        /**
         * Takes a fresh per-slot sample and reduces it to one percentage. Each call advances
         * mPrevCoreStats.
         */
        fun getCpuUsage(): Int {
            val coresUsage = getCoresUsage()
            return getCpuUsage(coresUsage)
        }

        /**
         * Skips slot 0, the aggregate line, and averages the per-core fractions as a percentage.
         * Slots left at -1 add nothing to the sum but still count in the divisor. For example,
         * [0.4, 0.5, -1, 0.3] gives 0.8*100/3, which is 26.
         */
        fun getCpuUsage(coresUsage: FloatArray): Int {
            if (coresUsage.size < 2) {
                return 0
            }
            var sum = 0f
            for (i in 1 until coresUsage.size) {
                if (coresUsage[i] > 0) {
                    sum += coresUsage[i]
                }
            }
            return (sum * 100 / (coresUsage.size - 1)).toInt()
        }

        /**
         * Synchronized on the companion so concurrent widget updates do not interleave reads and
         * writes of mPrevCoreStats.
         */
        @Synchronized
        fun getCoresUsage(): FloatArray {
            // One extra slot for the aggregate "cpu" line that heads /proc/stat.
            val cores = numCores + 1

            if (mPrevCoreStats == null) {
                mPrevCoreStats = ArrayList()
            }
            // Padding with (-1, -1) makes the first diff equal to count+1, so the first sample is
            // roughly usage since boot.
            while (mPrevCoreStats!!.size < cores) {
                mPrevCoreStats!!.add(CoreStat(-1f, -1f))
            }

            // Any slot that is not reached or not matched stays at -1.
            val usages = FloatArray(cores)
            for (i in 0 until cores) {
                usages[i] = -1f
            }

            try {
                val reader = RandomAccessFile("/proc/stat", "r")
                try {
                    var s: CoreStat? = CoreStat(-1f, -1f)
                    var line = reader.readLine()
                    for (i in 0 until cores) {
                        // Reading stops at the first line without "cpu". A null line at end of
                        // file throws here; the catch below handles it, and the slots filled so
                        // far are returned.
                        if (!line!!.contains("cpu")) {
                            break
                        }

                        s = readCoreStat(i, line)
                        if (s != null) {
                            var diff = s.active - mPrevCoreStats!![i].active
                            val diff_total = s.total - mPrevCoreStats!![i].total
                            // A core is only given a value when both its active and total ticks
                            // moved since the last call. For example, deltas of 30 and 120 give
                            // 0.25.
                            if (diff > 0 && diff_total > 0) {
                                usages[i] = diff / diff_total
                            }
                            mPrevCoreStats!![i] = s
                            // A line left unread by an offline core belongs to the next slot.
                            if (s.total >= 0) line = reader.readLine()
                        }
                    }
                } finally {
                    reader.close()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return usages
        }

        /**
         * Builds the label expected for a slot: "cpu " for slot 0, and "cpu(n-1) " for slot n. The
         * trailing space stops "cpu1 " from matching "cpu10". A line that does not match yields
         * CoreStat(-1, -1).
         */
        private fun readCoreStat(cpuCore: Int, line: String): CoreStat? {
            var stat = CoreStat(-1f, -1f)

            try {
                var coreStr: String? = null
                if (cpuCore > 0) {
                    coreStr = "cpu" + (cpuCore - 1) + " "
                } else {
                    coreStr = "cpu "
                }
                if (line.contains(coreStr)) {
                    // The regex " +" absorbs the double space after the aggregate "cpu" label.
                    val parts = line.split(" +".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    // Fields 1 to 3 of a /proc/stat line are user, nice and system, which count as
                    // active. Fields 4 to 8 (idle, iowait, irq, softirq, steal) are added in to
                    // form the total.
                    val active = (java.lang.Long.parseLong(parts[1]) + java.lang.Long.parseLong(parts[2]) + java
                        .lang.Long.parseLong(parts[3])).toFloat()
                    val total = (java.lang.Long.parseLong(parts[1]) + java.lang.Long.parseLong(parts[2]) + java
                        .lang.Long.parseLong(parts[3]) + java.lang.Long.parseLong(parts[4]) + java
                        .lang.Long.parseLong(parts[5]) + java.lang.Long.parseLong(parts[6]) + java
                        .lang.Long.parseLong(parts[7]) + java.lang.Long.parseLong(parts[8])).toFloat()

                    stat = CoreStat(active, total)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return stat
        }

        /**
         * Counts entries named exactly cpu followed by digits. Pattern.matches needs a full match,
         * so cpufreq and cpuidle are excluded. If the listing fails, the result is 1.
         */
        private val numCores: Int
            get() {
                try {

                    val dir = File("/sys/devices/system/cpu/")

                    val files = dir.listFiles(FileFilter { pathname -> Pattern.matches("cpu[0-9]+", pathname.name) })

                    return files.size

                } catch (ignored: Exception) {
                    return 1
                }

            }

        /**
         * Samples one /proc/stat line twice, 300 ms apart, after skipping cpuNum lines. Index 0 is
         * therefore the aggregate line and n is cpu(n-1). For example, an active delta of 60 over
         * a total delta of 200 returns 30.
         */
        private fun readCore(cpuNum: Int): Float {
            var totalUsage: Float
            try {

                val reader = RandomAccessFile("/proc/stat", "r")
                //Read the cpu line 0 see into /proc/stat
                for (i in 0 until cpuNum) {
                    reader.readLine()
                }
                val line = reader.readLine()
                if (line.contains("cpu")) {
                    //Split the line in tokens
                    val toks = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    //Retrieve the total cpu occupation
                    val total1 = (java.lang.Long.parseLong(toks[1]) + java.lang.Long.parseLong(toks[2]) + java
                        .lang.Long.parseLong(toks[3]))
                    val totalA = (java.lang.Long.parseLong(toks[1]) + java.lang.Long.parseLong(toks[2]) + java
                        .lang.Long.parseLong(toks[3]) + java.lang.Long.parseLong(toks[4]) + java
                        .lang.Long.parseLong(toks[5]) + java.lang.Long.parseLong(toks[6]) + java
                        .lang.Long.parseLong(toks[7]) + java.lang.Long.parseLong(toks[8]))

                    //Make sample
                    try {
                        // This call blocks the calling thread for the whole sampling interval.
                        Thread.sleep(300)
                    } catch (ignored: Exception) {
                    }

                    // The file is rewound rather than reopened, so the second read sees fresh
                    // counters through the same handle.
                    reader.seek(0)
                    //Reread..
                    for (i in 0 until cpuNum) {

                        reader.readLine()
                    }

                    val line2 = reader.readLine()

                    //If the current cpu line
                    if (line2.contains("cpu")) {
                        reader.close()

                        val toks2 = line2.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val total2 = (java.lang.Long.parseLong(toks2[1]) + java.lang.Long.parseLong(toks2[2]) + java
                            .lang.Long.parseLong(toks2[3]))
                        val tDelta = ((java.lang.Long.parseLong(toks2[1]) + java.lang.Long.parseLong(toks2[2]) + java
                            .lang.Long.parseLong(toks2[3]) + java.lang.Long.parseLong(toks2[4]) + java
                            .lang.Long.parseLong(toks2[5]) + java.lang.Long.parseLong(toks2[6]) + java
                            .lang.Long.parseLong(toks2[7]) + java.lang.Long.parseLong(toks2[8])) - totalA)

                        // If no ticks elapsed between the two reads, the result is 0 rather than a
                        // division by zero.
                        if (tDelta == 0L) {
                            return 0f
                        } else {
                            totalUsage = (total2 - total1).toFloat() / tDelta * 100
                        }
                    } else {
                        //Close
                        reader.close()

                        // -1 signals that the line at this index is not a cpu line, or that an I/O
                        // error occurred.
                        return -1f
                    }
                } else {
                    reader.close()
                    return -1f
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return -1f
            }

            return totalUsage

        }

        /**
         * Cumulative tick counts kept as Float. A value of -1 in both fields means no sample
         * exists yet for that slot.
         */
        private class CoreStat(internal var active: Float, internal var total: Float)



        /**
         * The request code keeps PendingIntents that open MainActivity distinct from one another.
         */
        private fun getPendingIntent(context: Context, value: Int): PendingIntent {


            return PendingIntent.getActivity(
                context, value,
                Intent(context, MainActivity::class.java), 0
            )
        }

    }



    /**
     * Widgets are refreshed one after another. From the second widget on, the tick-based CPU
     * figure covers only the short interval since the previous widget's read.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)


        }
    }

    /**
     * Defers to the base class. No setup happens when the first widget is placed.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    /**
     * Size or option changes do not trigger a redraw here. The widget keeps its last RemoteViews
     * until the next update.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Nothing is released when the last widget is removed. mPrevCoreStats persists for as long as
     * the process does.
     */
    override fun onDisabled(context: Context) {
    }
}
