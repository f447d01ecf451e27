// Stand-in for the maker's ad SDK native-ad request (com.amberweather.sdk.amberadsdk.manager)
package com.amberweather.sdk.amberadsdk.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amberweather.sdk.amberadsdk.natived.base.AmberNativeAd
import com.amberweather.sdk.amberadsdk.natived.base.AmberNativeAdListener
import com.amberweather.sdk.amberadsdk.natived.helper.AmberViewBinder

class AmberNativeManager(
    context: Context,
    appId: String,
    private val unitId: String,
    private val viewBinder: AmberViewBinder,
    private val listener: AmberNativeAdListener
) {
    /** Reports a placeholder ad loaded on the next main-loop turn, as a network load would. */
    fun requestAd() {
        Handler(Looper.getMainLooper()).post { listener.onAdLoaded(AmberNativeAd(unitId, viewBinder)) }
    }
}
