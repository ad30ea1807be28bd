// Stand-in for the StartApp ad SDK, which is not rebuilt here: showAd shows no ad and returns.
package com.startapp.android.publish.adsCommon

import android.content.Context

class StartAppAd {
    companion object {
        @JvmStatic
        fun showAd(context: Context?) {
        }
    }
}
