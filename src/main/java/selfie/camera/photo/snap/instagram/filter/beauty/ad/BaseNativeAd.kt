package selfie.camera.photo.snap.instagram.filter.beauty.ad

import android.view.ViewGroup
import com.amberweather.sdk.amberadsdk.manager.AmberNativeManager
import com.amberweather.sdk.amberadsdk.natived.base.AmberNativeAd
import com.amberweather.sdk.amberadsdk.natived.helper.AmberViewBinder

/**
 * One native placement: requests an ad drawn with [getViewBinder] and renders it into a container.
 */
abstract class BaseNativeAd(private val unitId: String) {
    private var nativeAd: AmberNativeAd? = null
    private var onNativeAdLoadedCallback: OnNativeAdLoadedCallback? = null

    abstract fun getViewBinder(): AmberViewBinder

    /**
     * With [reuse] an already loaded ad is rendered again instead of requesting a new one.
     */
    fun loadAd(container: ViewGroup, reuse: Boolean = false) {
        val loaded = nativeAd
        if (reuse && loaded != null) {
            loaded.renderAdView(container)
            return
        }
        AmberNativeManager(container.context, AdWrapper.APP_ID, unitId, getViewBinder()) { ad ->
            nativeAd = ad
            ad.renderAdView(container)
            onNativeAdLoadedCallback?.onNativeAdLoaded()
        }.requestAd()
    }

    fun setOnNativeAdLoadedCallback(callback: OnNativeAdLoadedCallback) {
        onNativeAdLoadedCallback = callback
    }

    fun interface OnNativeAdLoadedCallback {
        fun onNativeAdLoaded()
    }
}
