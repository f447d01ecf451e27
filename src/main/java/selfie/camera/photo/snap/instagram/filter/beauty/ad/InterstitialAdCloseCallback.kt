/*
 * A single callback, run when an interstitial ad closes.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ad

interface InterstitialAdCloseCallback {
    fun onInterstitialAdClose()
}
