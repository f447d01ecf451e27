/*
 * Holds at most one interstitial ad for a unit id. loadAd only sends the request; the ad arrives
 * later in onAdLoaded, and showAd does nothing until then, which canShowAd reports. When the ad is
 * closed, the optional close callback runs first, then the ad is destroyed and cleared. After
 * that, a new ad needs another loadAd call.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ad

import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd
import com.amberweather.sdk.amberadsdk.manager.AmberInterstitialManager
import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import selfie.camera.photo.snap.instagram.filter.beauty.ad.imp.SimpleAmberInterstitialAdListener

open class BaseInterstitialAd(private val unitId: String) : InterstitialAdProtocol {
    /**
     * Null until onAdLoaded, and null again after the ad is closed or onDestroy runs.
     */
    protected var interstitialAd: AmberInterstitialAd? = null
    protected var adCloseCallback: InterstitialAdCloseCallback? = null

    fun setInterstitialAdCloseCallback(callback: InterstitialAdCloseCallback) {
        this.adCloseCallback = callback
    }

    override fun loadAd() {
        AmberInterstitialManager(
            MagiApplication.context,
            AdWrapper.APP_ID,
            unitId,
            object : SimpleAmberInterstitialAdListener() {
                override fun onAdLoaded(ad: AmberInterstitialAd?) {
                    super.onAdLoaded(ad)
                    this@BaseInterstitialAd.interstitialAd = ad
                }

                override fun onAdClose(ad: AmberInterstitialAd?) {
                    super.onAdClose(ad)
                    adCloseCallback?.onInterstitialAdClose()
                    this@BaseInterstitialAd.interstitialAd?.destroy()
                    this@BaseInterstitialAd.interstitialAd = null
                }
            }).requestAd()
    }

    override fun showAd() {
        interstitialAd?.showAd()
    }

    override fun canShowAd(): Boolean {
        return interstitialAd != null
    }

    override fun onDestroy() {
        interstitialAd?.destroy()
        interstitialAd = null
    }
}
