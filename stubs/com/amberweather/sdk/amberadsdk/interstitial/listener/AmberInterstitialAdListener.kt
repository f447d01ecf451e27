// Stand-in for the maker's ad SDK interstitial listener (com.amberweather.sdk.amberadsdk.interstitial.listener)
package com.amberweather.sdk.amberadsdk.interstitial.listener

import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd

interface AmberInterstitialAdListener {
    fun onAdLoaded(ad: AmberInterstitialAd?)

    fun onAdClose(ad: AmberInterstitialAd?)
}
