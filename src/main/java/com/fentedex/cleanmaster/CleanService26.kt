package com.fentedex.cleanmaster

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the daily alarm that SensorRestarterBroadcastReceiver26 sets, and cleans.
 */
class CleanService26 : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        CleanService.clean(context)
    }
}
