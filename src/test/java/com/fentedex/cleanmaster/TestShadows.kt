/*
 * Robolectric shadows and helpers shared by the tests. Both shadows replace a system call with an
 * append to a companion list, which is shared by every instance and lives across tests, so each
 * test class clears it before use. setFreeMemory and installApp seed the shadow ActivityManager
 * and PackageManager, fixing the memory figures and the installed packages.
 */
package com.fentedex.cleanmaster

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.RemoteViews
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowAppWidgetManager

/** Keeps every package whose background processes are killed; Robolectric keeps only the last. */
@Implements(ActivityManager::class)
class KillRecorder : ShadowActivityManager() {
    companion object {
        val killed = mutableListOf<String>()
    }

    @Implementation
    override fun killBackgroundProcesses(packageName: String) {
        killed.add(packageName)
    }
}

/** Keeps the RemoteViews given to updateAppWidget(Int, RemoteViews). */
@Implements(AppWidgetManager::class)
class WidgetRecorder : ShadowAppWidgetManager() {
    companion object {
        val updates = mutableListOf<RemoteViews>()
    }

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        updates.add(views)
    }
}

fun setFreeMemory(context: Context, availMb: Long) {
    val info = ActivityManager.MemoryInfo()
    // Megabytes become bytes; total is fixed at 4096 MB, so 1024 MB free is 25%.
    info.availMem = availMb * 1048576L
    info.totalMem = 4096 * 1048576L
    shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
}

fun installApp(context: Context, name: String, flags: Int) {
    val info = PackageInfo()
    info.packageName = name
    info.applicationInfo = ApplicationInfo()
    info.applicationInfo!!.packageName = name
    // The flags decide how clean treats the package: FLAG_SYSTEM spares it, 0 lets it be killed.
    info.applicationInfo!!.flags = flags
    shadowOf(context.packageManager).installPackage(info)
}
