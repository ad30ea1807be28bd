/*
 * Shows a cache figure and progress bar whose value is a random whole number from 0 to 50, kept
 * under "cpuTr" in the "MyPref" preferences and drawn again whenever the stored value is 0. The
 * clear button shows a StartApp ad, stores 0 so the next view draws a new number, then calls
 * BorrarCache, which asks the package manager by reflection to free cache and sets the bar to 100
 * if that call does not throw.
 */
package com.fentedex.cleanmaster

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.startapp.android.publish.adsCommon.StartAppAd

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ThreeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val pref = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = pref.edit()



        editor.commit()

        val rootView = inflater.inflate(R.layout.fragment_three, container, false)
        val textPorcent = rootView.findViewById<TextView>(R.id.textPorcent)
        val bar = rootView.findViewById<ProgressBar>(R.id.CacheBar)

        // Sacamos este dato de las preferencias

        var cachePercent:Int = pref.getInt("cpuTr",0)

        // Zero means nothing stored yet or reset by the button; a draw of 0 is stored too, so the
        // next view draws again.
        if(cachePercent == 0){
            // The range is inclusive, giving 51 values; shuffling and taking the first picks one
            // uniformly.
            val getNumber = (0..50)
            val getRandom = getNumber.shuffled()
            cachePercent = getRandom.first()

            editor.putInt("cpuTr",cachePercent)
            editor.commit()
        }

        textPorcent.text = "$cachePercent%"
        bar.progress = cachePercent

        val CacheClear = rootView.findViewById<Button>(R.id.CacheClear)
        CacheClear.setOnClickListener {

            StartAppAd.showAd(activity)

            // Only the stored value is reset; the bar keeps showing the current figure until
            // BorrarCache changes it.
            editor.putInt("cpuTr",0)
            editor.commit()

            BorrarCache(rootView)
        }

        return rootView

    }



    /**
     * view must be this fragment's root so the bar and text lookups below find those widgets.
     */
    fun BorrarCache(view: View){

        val pm = activity!!.packageManager
        val methods = pm.javaClass.declaredMethods
        // Ask the package manager, via its hidden method, to free as much cache storage as possible
        for (m in methods) {
            // Only the first method with this name is tried; if it fails, nothing was freed and
            // the bar keeps its value.
            if (m.name == "freeStorageAndNotify") {
                try {
                    // The null second argument passes no observer, so nothing reports when freeing
                    // finishes and the bar update below runs as soon as invoke returns.
                    m.invoke(pm, java.lang.Long.MAX_VALUE, null
                    )
                } catch (e:Exception){
                    return
                }
                break
            }
        }

        val bar = view.findViewById<ProgressBar>(R.id.CacheBar)
        val textPorcent = view.findViewById<TextView>(R.id.textPorcent)

        // Set to 100 whatever amount was actually freed.
        bar.progress = 100
        textPorcent.text = "100%"


    }




}
