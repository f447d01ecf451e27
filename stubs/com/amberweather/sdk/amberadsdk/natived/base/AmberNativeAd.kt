// Stand-in for the maker's ad SDK native ad (com.amberweather.sdk.amberadsdk.natived.base)
package com.amberweather.sdk.amberadsdk.natived.base

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amberweather.sdk.amberadsdk.AmberAdSdk
import com.amberweather.sdk.amberadsdk.natived.helper.AmberViewBinder

fun interface AmberNativeAdListener {
    fun onAdLoaded(ad: AmberNativeAd)
}

/** A loaded placeholder native ad. */
class AmberNativeAd(val unitId: String, private val viewBinder: AmberViewBinder) {

    /** Inflates the binder's layout into [container] (replacing its views) with placeholder words. */
    fun renderAdView(container: ViewGroup): View {
        val view = LayoutInflater.from(container.context).inflate(viewBinder.layoutId, container, false)
        view.findViewById<TextView>(viewBinder.titleId)?.text = "Sponsored"
        view.findViewById<TextView>(viewBinder.textId)?.text = "Placeholder ad text"
        view.findViewById<TextView>(viewBinder.callToActionId)?.text = "Open"
        for (id in viewBinder.clickableIds) {
            view.findViewById<View>(id)?.setOnClickListener { Log.i(AmberAdSdk.TAG, "native ad $unitId clicked") }
        }
        container.removeAllViews()
        container.addView(view)
        return view
    }
}
