@file:JvmName("SecondFragmentKt")

package com.fentedex.cleanmaster

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private var ClearSecondTimeFalse: Boolean = false


/**
 * Refresh flag polled by the delayed runnables, which clear it after updating the gauges.
 */
var cicle = false

var CpuFalse = 1

var clearCicles = 0
