/*
 * Restarts CleanService whenever a broadcast arrives. On Android O and later it uses
 * startForegroundService, because background service starts are restricted there; earlier releases
 * use startService.
 */
package com.fentedex.cleanmaster

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class SensorRestarterBroadcastReceiver: BroadcastReceiver() {



    override fun onReceive(context: Context?, intent: Intent?) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context!!.startForegroundService(Intent(context, CleanService::class.java))
        }else{
            context!!.startService(Intent(context, CleanService::class.java))
        }
    }
}
