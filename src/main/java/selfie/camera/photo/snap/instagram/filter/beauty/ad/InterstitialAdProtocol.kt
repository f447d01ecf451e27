/*
 * The calls an interstitial ad offers: load, check, show, destroy.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ad

interface InterstitialAdProtocol {
    fun loadAd()

    fun showAd()

    fun canShowAd(): Boolean

    fun onDestroy()
}
