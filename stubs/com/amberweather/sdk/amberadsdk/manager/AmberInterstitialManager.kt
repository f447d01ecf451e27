// Stand-in for the maker's ad SDK interstitial request (com.amberweather.sdk.amberadsdk.manager)
package com.amberweather.sdk.amberadsdk.manager

import android.content.Context
import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd
import com.amberweather.sdk.amberadsdk.interstitial.listener.AmberInterstitialAdListener

class AmberInterstitialManager(
    private val context: Context,
    appId: String,
    unitId: String,
    private val listener: AmberInterstitialAdListener
) {
    /** Loads a placeholder ad at once and reports it loaded. */
    fun requestAd() {
        listener.onAdLoaded(AmberInterstitialAd(context, listener))
    }
}
