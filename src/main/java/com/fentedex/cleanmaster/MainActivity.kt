package com.fentedex.cleanmaster

import android.os.Bundle
import android.support.v4.app.FragmentActivity

/**
 * Shows the boost screen (SecondFragment) above the cache screen (ThreeFragment).
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
