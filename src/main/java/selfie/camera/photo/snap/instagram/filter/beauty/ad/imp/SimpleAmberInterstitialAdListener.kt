/*
 * An open interstitial listener whose load and close callbacks do nothing, so a subclass overrides
 * only the ones it needs.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ad.imp

import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd
import com.amberweather.sdk.amberadsdk.interstitial.listener.AmberInterstitialAdListener

open class SimpleAmberInterstitialAdListener : AmberInterstitialAdListener {
    override fun onAdLoaded(ad: AmberInterstitialAd?) {}

    override fun onAdClose(ad: AmberInterstitialAd?) {}
}
