/*
 * Shows free CPU and RAM as percentages in text views and progress bars, and offers a button that
 * shows a StartApp ad, kills the background processes of non-system apps and refreshes the
 * readings. On creation it reads both values once, then schedules a repeating 10-second refresh
 * and a one-shot 3-second refresh; both run only while the top-level flag cicle is true. Below
 * Android O, CPU load comes from the differences between successive /proc/stat counter readings,
 * which are kept in mPrevCoreStats between calls. From Android O on, it is estimated from where
 * each core's current frequency sits between its sysfs minimum and maximum. Each display changes
 * only when the new free value is at least the bar's current progress.
 */
package com.fentedex.cleanmaster

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.startapp.android.publish.adsCommon.StartAppAd

import java.io.BufferedReader
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.regex.Pattern

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private var ClearSecondTimeFalse: Boolean = false


/**
 * Shared gate for both timed refreshes: they redraw only while it is true and set it back to
 * false, so each true value yields at most one timed refresh.
 */
var cicle = false

var CpuFalse = 1

var clearCicles = 0

class SecondFragment : Fragment() {


    private var sLastCpuCoreCount = -1
    /**
     * Counters from the previous /proc/stat read, one per slot: slot 0 is the aggregate cpu line
     * and slot n is core n-1. getCoresUsage grows this list lazily and overwrites each slot it
     * reads.
     */
    private var mPrevCoreStats: ArrayList<CoreStat>? = null



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        clearCicles = 0
        // The fragment must be attached here, because context!! throws otherwise.
        val actManager = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val view = inflater.inflate(R.layout.fragment_second, container,false)

        // Fill both displays at once, then start the timed refreshes, which capture this view and
        // ActivityManager.
        ramInfo(view, actManager)
        cpuInfo(view)
        ejecutar(view, actManager)
        ejecutarDel(view, actManager)


        val KillBut: Button = view.findViewById(R.id.Kill)
        KillBut.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                StartAppAd.showAd(activity)
                run {
                    val pm = activity!!.packageManager
                    val applications =
                        pm.getInstalledApplications(0) //El 0 es para el metadata
                    // Kills the background processes of every non-system app except this one
                    val CleanProcess = fun(context : Context) {
                        val packageNameSelf =
                            activity!!.applicationContext.packageName
                        for (appInfo in applications) {
                            // Bitwise test of the system flag. System apps are skipped, and so is
                            // this app's own package, so that it does not kill itself.
                            if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                                continue
                            } else if (appInfo.packageName == packageNameSelf) {
                                continue
                            } else {
                                // This call requires the KILL_BACKGROUND_PROCESSES permission.
                                actManager.killBackgroundProcesses(appInfo.packageName)

                            }
                        }
                    }
                    CleanProcess(activity!!.applicationContext)
                    // Re-read right after killing; a display moves only if its free value did not
                    // fall below the bar's current progress.
                    ejecutarYa(view, actManager)
                }
            }
        })


        return view
    }



    /**
     * Immediate refresh of both displays that ignores cicle.
     */
    fun ejecutarYa(view: View, activityManager: ActivityManager){
            cpuInfo(view)
            ramInfo(view, activityManager)
    }


    private fun ejecutarDel (view: View, activityManager: ActivityManager){
        // Handler() binds to the calling thread's looper, which is the main thread in
        // onCreateView, so the runnable may touch the views; it fires once after 3000 ms.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if(cicle) {
                    cpuInfo(view)
                    ramInfo(view, activityManager)
                    cicle = false
                }
            }
        },3000)
    }



    private fun ejecutar(view: View, activityManager: ActivityManager){
        val handler = Handler()
        val method = object : Runnable {
            override fun run() {
                if(cicle) {
                    cpuInfo(view)
                    ramInfo(view, activityManager)
                    cicle = false
                }
                // Re-posting itself from run() repeats the check every 10000 ms after the first
                // run at 1000 ms.
                handler.postDelayed(this, 10000)

            }
        }
        handler.postDelayed(method, 1000)
    }


    /**
     * Returns -1 from Android O on; cpuInfo still calls this there but uses the value only in its
     * pre-O branch.
     */
    private fun readUsage(): Int {
        return if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            getCpuUsage() else
            -1
    }




    /**
     * Sums the current frequencies of cores 0 to cpuNum-1, waits 300 ms and reads them again, then
     * scales against core 0's maximum times cpuNum minus that sum, capping at 100. It returns -1
     * on an exception and 0 when the denominator truncates to 0.
     */
    private fun readUsageFrequency(cpuNum: Int): Int {
        var expectedCoreUsage = 0.0
        try{
            for (index in 0 until cpuNum) {
                expectedCoreUsage += takeCurrentCpuFreq(index)
            }
            try {
                Thread.sleep(300)
            }
            catch (e: Exception) {

            }
        }
        catch (e: Exception){
            return -1
        }

        var actualCoreTotalUsage = 0.0
        try{
            for (index in 0 until cpuNum) {
                actualCoreTotalUsage = takeCurrentCpuFreq(index) + expectedCoreUsage
            }
            val expectedCoreTotalUsage = takeMaxCpuFreq(0)*cpuNum.toDouble() - expectedCoreUsage
            if(expectedCoreTotalUsage.toInt() != 0)
            {
                val actualCoreUsage = (actualCoreTotalUsage-expectedCoreUsage).toFloat()
                val rawCpuUsage = actualCoreUsage/expectedCoreTotalUsage*100f
                var result : Int
                if(rawCpuUsage>100f)
                    result = 100
                else result = rawCpuUsage.toInt()
                return result
            }
            else{
                return 0
            }
        }
        catch (e: Exception){
            return -1
        }
    }



    /**
     * Parses the first line of a sysfs file as an Int. Any failure, such as a missing file,
     * non-numeric text or a null line, yields -1000 instead of throwing, so callers receive it as
     * an ordinary value; use closes the reader on both paths.
     */
    private fun readIntegerFile(filePath: String): Int {
        try {
            BufferedReader(InputStreamReader(FileInputStream(filePath)), 1000).use { reader ->
                return Integer.parseInt(reader.readLine())
            }
        } catch (ex: Exception) {
            return -1000
        }

    }




    private fun takeCurrentCpuFreq(coreNum: Int): Int {
        // Linux cpufreq reports frequencies in kHz.
        return readIntegerFile("/sys/devices/system/cpu/cpu$coreNum/cpufreq/scaling_cur_freq")
    }




    private fun takeMaxCpuFreq(coreNum: Int): Int {
        return readIntegerFile("/sys/devices/system/cpu/cpu$coreNum/cpufreq/cpuinfo_max_freq")

    }




    private fun takeMinCpuFreq(coreNum: Int): Int {
        return readIntegerFile("/sys/devices/system/cpu/cpu$coreNum/cpufreq/cpuinfo_min_freq")
    }

    /**
     * Pattern.matches needs the whole name to match, so cpu0 and cpu7 count while cpufreq and
     * cpuidle do not. If listFiles returns null, reading size throws and the catch returns 1.
     */
    private fun getNumCores(): Int {
        // Class to display only CPU devices in the directory listing
        class CpuFilter : FileFilter {
            override fun accept(pathname: File): Boolean {
                return Pattern.matches("cpu[0-9]+", pathname.name)
            }
        }
        return try {
            // Get directory containing CPU info
            val dir = File("/sys/devices/system/cpu/")
            // Filter to only list the devices we care about
            val files = dir.listFiles(CpuFilter())
            files.size
        } catch (e: Exception) {
            // Default to return 1 core
            1
        }
    }


    /**
     * From Lollipop on it returns -1; on older releases it returns the number of running app
     * processes.
     */
    fun OpenTasksNumber(): Int{
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val usageStatsManager = requireContext().getSystemService(Context.USAGE_STATS_SERVICE)
            -1
        } else {
            val actManager = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            actManager.runningAppProcesses.size
        }
    }



    /**
     * Writes the free CPU percentage and the core count into CpuPorcent and progressBarCpu.
     */
    private fun cpuInfo(view: View) {
        var cpuUsagePercent = readUsage()
        val CpuPor: TextView = view.findViewById<TextView>(R.id.CpuPorcent)
        val CpuProgress: ProgressBar = view.findViewById<ProgressBar>(R.id.progressBarCpu)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            var Cpu_Cores = getNumCores()
            var cpuUsagePercentSum = 0
/*          calcula el uso actual del CPU a partir de los descriptores Max, Min y Actuales de frecuencia del CPU*/
            for (coreNum in 0 until Cpu_Cores) {
                // A core whose max equals its min, including one whose two files are both missing
                // and read -1000, adds 0 instead of dividing by zero.
                if  (takeMaxCpuFreq(coreNum)-takeMinCpuFreq(coreNum) == 0) {
                    cpuUsagePercentSum+=0
                } else{
                    // Integer math: with min 300000, max 1800000 and current 1050000,
                    // (750000*100)/1500000 gives 50 percent used.
                    cpuUsagePercentSum += (takeCurrentCpuFreq(coreNum) - takeMinCpuFreq(coreNum))*100/
                            (takeMaxCpuFreq(coreNum)-takeMinCpuFreq(coreNum))
            }}
            // Average of the per-core percentages: 4 cores summing to 200 give 200*100/400 = 50,
            // so 50% free is shown.
            val cpuUsageFreqPercent = cpuUsagePercentSum*100/(getNumCores()*100)
            // Same rule as below: only a free value at least the bar's current one is shown.
            if(CpuProgress.progress <= 100-cpuUsageFreqPercent){
                CpuPor.text = ""
                CpuPor.append((100-cpuUsageFreqPercent).toString())
                CpuPor.append("% free")
                CpuPor.append("\n Cores: " + getNumCores() )
                CpuProgress.progress = 100-cpuUsageFreqPercent
            }
        }else {
            // The pre-O value is percent used from /proc/stat, so 30 is shown as 70% free.
            if(CpuProgress.progress <= (100-cpuUsagePercent)){
                CpuPor.setText("${(100-cpuUsagePercent)}% free\n Cores: ${getNumCores()}")
                CpuProgress.progress = (100-cpuUsagePercent)
            }
        }
    }




    /**
     * Reads system memory through ActivityManager.MemoryInfo and writes it into RamPorcent and
     * progressBarRam.
     */
    public fun ramInfo(view: View, activityManager: ActivityManager) {

        val RamPor: TextView = view.findViewById<TextView>(R.id.RamPorcent)
        val RamProgress: ProgressBar = view.findViewById<ProgressBar>(R.id.progressBarRam)

        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // Bytes to MiB, since 1048576 = 1024*1024.
        val ramAvail = memoryInfo.availMem/1048576L
        // Share of RAM available: 1 GB of 4 GB gives 25.0.
        var availPercent = memoryInfo.availMem.toDouble()*100/memoryInfo.totalMem
        // The integer division truncates before toFloat: 3891 MiB total becomes 3, shown as 3.0.
        var totalGigs = ((memoryInfo.totalMem/1048576L)/1024).toFloat()
        val totalMegs = memoryInfo.totalMem/1048576L
        // Rounded to a whole number but kept as a Double, so the text reads like 25.0% Free.
        availPercent = Math.round(availPercent).toDouble()
        if (RamProgress.progress <= availPercent){
            RamPor.text = availPercent.toString() +"% Free " + "\n" +
                    ramAvail.toString() + "MB of " + totalMegs.toString()+ "MB " +
                    " " + "\n" + "(" +totalGigs.toString() + ") GB Total"
            RamProgress.progress = availPercent.toInt()
            }
    }








    /**
     * On the first call the stored counters are -1, so each ratio is about the share of active
     * time since boot. Later calls measure only the interval since the previous call.
     */
    fun getCpuUsage(): Int {
        val coresUsage = getCoresUsage()
        return getCpuUsage(coresUsage)
    }



    /**
     * Slot 0, the aggregate, is skipped. Negative slots add nothing but still count in the
     * divisor: [0.5, 0.4, -1, 0.6] gives (0.4+0.6)*100/3 = 33. Fewer than two slots return 0.
     */
    fun getCpuUsage(coresUsage: FloatArray): Int {
        if (coresUsage.size < 2)
        {
            return 0
        }

        var sum = 0f
        for (i in 1 until coresUsage.size)
        {
            if (coresUsage[i] > 0)
            {
                sum += coresUsage[i]
            }
        }

        return (sum * 100 / (coresUsage.size - 1)).toInt()
    }

    /**
     * Synchronized so that concurrent callers do not interleave reads and writes of
     * mPrevCoreStats.
     */
    @Synchronized
    fun getCoresUsage(): FloatArray {
        // One extra slot for the aggregate cpu line, which comes before the per-core lines in
        // /proc/stat.
        val numCores = getNumCores()+1
        if (mPrevCoreStats == null) {
            mPrevCoreStats = ArrayList()
        }
        while (mPrevCoreStats!!.size < numCores) {
            mPrevCoreStats!!.add(CoreStat(-1f, -1f))
        }
        val coresUsages = FloatArray(numCores)
        for (i in 0 until numCores) {
            coresUsages[i] = -1f
        }

        try {
            var randomAccessFile: RandomAccessFile? = null
            try {
                randomAccessFile = RandomAccessFile("/proc/stat", "r")

                var line: String? = randomAccessFile.readLine()
                var coreStat: CoreStat = CoreStat(-1f,-1f)

                for (i in 0 until numCores) {


                    // The loop ends at the first line without cpu, where the per-core lines give
                    // way to intr, ctxt and so on. At end of file, line!! throws and the outer
                    // catch returns the array filled so far.
                    if (line!!.contains("cpu")) {

                        coreStat = readCoreStat(i, line!!)

                        if (coreStat != null) {
                            val prevCoreStat = mPrevCoreStats!![i]

                            if (prevCoreStat != null) {
                                val activeTime = coreStat.active - prevCoreStat.active
                                val totalTime = coreStat.total - prevCoreStat.total
                                // Only positive deltas count, so an unchanged counter leaves the
                                // slot at -1.
                                if (activeTime > 0 && totalTime > 0) {
                                    // A ratio from 0 to 1: for example, 30 active ticks out of 120
                                    // total gives 0.25.
                                    coresUsages[i] = activeTime / totalTime
                                }
                            }
                            mPrevCoreStats!![i] = coreStat
                            // Advance only after this core's line was read; an offline core has
                            // none, and the line belongs to the next slot.
                            if (coreStat.total >= 0) line = randomAccessFile.readLine()
                        }
                    } else {
                        break
                    }
                }
            } finally {
                // If opening /proc/stat failed, randomAccessFile is still null here, and the
                // resulting exception is absorbed by the outer catch, which returns the all -1
                // array.
                randomAccessFile!!.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return coresUsages
    }

    /**
     * Slot 0 looks for "cpu " and slot n for "cpu(n-1) ". The trailing space keeps cpu1 from
     * matching cpu10. When the line belongs to another core, the -1 stat is returned, and
     * getCoresUsage then keeps that line for the next slot.
     */
    private fun readCoreStat(coreNum: Int, coreLine: String): CoreStat {
        var coreStat = CoreStat(-1f, -1f)

        try {
            val searchCore = if (coreNum > 0) "cpu" + (coreNum - 1) + " " else "cpu "

            if (coreLine.contains(searchCore)) {
                val stats = coreLine.split(" +".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // stats[0] is the label. Active time is user+nice+system, and the total adds idle,
                // iowait, irq, softirq and steal.
                val active: Long = stats[1].toLong() + stats[2].toLong() + stats[3].toLong()
                val total: Long = (stats[1].toLong() + stats[2].toLong() + stats[3].toLong() + stats[4].toLong()
                        + stats[5].toLong() + stats[6].toLong() + stats[7].toLong() + stats[8].toLong())
                coreStat = CoreStat(active.toFloat(), total.toFloat())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return coreStat
    }

    /**
     * Raw tick counts held as Float; -1 in both fields marks a slot with no reading.
     */
    private class CoreStat(internal var active: Float, internal var total: Float);

}
