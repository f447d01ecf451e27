/*
 * Configures the app's ads on one SDK app id. The SDK is initialized with the install time from
 * AppUseInfo, and each placement is a small subclass that binds its own unit id. Most interstitial
 * placements reuse the base load, show and close flow and only add a log line.
 * GalleryPreviewDeleteInterstitialAd instead builds its own manager, so that closing an ad
 * requests the next one. Each native placement supplies an AmberViewBinder that maps its layout's
 * views to ad fields and registers only the call-to-action and main image for interaction.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ad

import com.amber.lib.appusage.AppUseInfo
import com.amberweather.sdk.amberadsdk.AmberAdSdk
import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd
import com.amberweather.sdk.amberadsdk.manager.AmberInterstitialManager
import com.amberweather.sdk.amberadsdk.natived.helper.AmberViewBinder
import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.ad.imp.SimpleAmberInterstitialAdListener
import selfie.camera.photo.snap.instagram.filter.beauty.utils.log.Logger

object AdWrapper {
    /**
     * The SDK init and every interstitial request share this id, so changing it affects all
     * placements at once.
     */
    const val APP_ID = "60168"

    /**
     * Called from MagiApplication.onCreate, before any activity can ask a placement to load.
     */
    fun init() {
        AmberAdSdk.getInstance().initSDK(
            APP_ID,
            AppUseInfo.getInstance().installTime,
            false
        )
    }

    /**
     * The unit ids are private, so callers choose a placement by class rather than by passing an
     * id.
     */
    object InterstitialAd {
        private const val UNIT_ID_CAMERA_TO_HOME = "25636"
        private const val UNIT_ID_CAMERA_TO_PREVIEW = "25637"
        private const val UNIT_ID_GALLERY_TO_HOME = "25638"
        private const val UNIT_ID_GALLERY_PREVIEW_DELETE = "25639"
        private const val UNIT_ID_SAVE_EDIT_IMAGE = "26056"

        class SaveEditImageInterstitialAd :
            BaseInterstitialAd(UNIT_ID_SAVE_EDIT_IMAGE) {
            /**
             * The log is written after requestAd returns. It marks the request being sent, not the
             * ad arriving, which happens later in onAdLoaded.
             */
            override fun loadAd() {
                super.loadAd()
                Logger.d(msg = "SaveEditImageInterstitialAd")
            }
        }

        class CameraToPreviewInterstitialAd : BaseInterstitialAd(UNIT_ID_CAMERA_TO_PREVIEW) {
            override fun loadAd() {
                super.loadAd()
                Logger.d(msg = "CameraToPreviewInterstitialAd")
            }
        }

        class CameraToHomeInterstitialAd : BaseInterstitialAd(UNIT_ID_CAMERA_TO_HOME) {
            override fun loadAd() {
                super.loadAd()
                Logger.d(msg = "CameraToHomeInterstitialAd")
            }
        }

        class GalleryToHomeInterstitialAd : BaseInterstitialAd(UNIT_ID_GALLERY_TO_HOME) {
            override fun loadAd() {
                super.loadAd()
                Logger.d(msg = "GalleryToHomeInterstitialAd")
            }
        }

        class GalleryPreviewDeleteInterstitialAd :
            BaseInterstitialAd(UNIT_ID_GALLERY_PREVIEW_DELETE) {
            /**
             * This replaces the base loadAd without calling super, copying its listener so that
             * onAdClose can call loadAd again. Each close therefore starts a new request, and the
             * next loaded ad is stored in the same field.
             */
            override fun loadAd() {
                AmberInterstitialManager(
                    MagiApplication.context,
                    APP_ID,
                    UNIT_ID_GALLERY_PREVIEW_DELETE,
                    object : SimpleAmberInterstitialAdListener() {
                        override fun onAdLoaded(ad: AmberInterstitialAd?) {
                            super.onAdLoaded(ad)
                            // The ad goes into the inherited protected field, so the base
                            // canShowAd and showAd work unchanged.
                            this@GalleryPreviewDeleteInterstitialAd.interstitialAd = ad
                        }

                        override fun onAdClose(ad: AmberInterstitialAd?) {
                            super.onAdClose(ad)
                            // The callback runs while interstitialAd still holds the closed ad.
                            // Because it is destroyed and cleared only afterwards, canShowAd()
                            // called inside the callback still returns true.
                            adCloseCallback?.onInterstitialAdClose()
                            this@GalleryPreviewDeleteInterstitialAd.interstitialAd?.destroy()
                            this@GalleryPreviewDeleteInterstitialAd.interstitialAd = null
                            // Preload the next ad right after this one is closed
                            loadAd()
                        }
                    }).requestAd()
                Logger.d(msg = "GalleryPreviewDeleteInterstitialAd")
            }
        }
    }

    object NativeAd {
        private const val UNIT_ID_SAVE_EDIT_IMAGE_END = "26055"
        private const val UNIT_ID_EXIT_EDIT_DIALOG = "26054"
        private const val UNIT_ID_PHOTO_LIST = "26057"
        private const val UNIT_ID_FLASHLIGHT = "26060"

        /**
         * This layout uses its own view ids (tv_action, iv_ad_logo, tv_des, tv_head_line), unlike
         * the tv_ad_ ids of the other three layouts.
         */
        class FlashlightNativeAd : BaseNativeAd(UNIT_ID_FLASHLIGHT) {
            override fun getViewBinder(): AmberViewBinder {
                val viewBinder = AmberViewBinder.Builder(R.layout.layout_ad_flashlight)
                    .callToActionId(R.id.tv_action)
                    .iconImageId(R.id.iv_ad_logo)
                    .mainImageId(R.id.iv_ad_image)
                    .privacyInformationIconImageId(R.id.iv_ad_choice)
                    .textId(R.id.tv_des)
                    .titleId(R.id.tv_head_line).build()
                // Only these two ids are passed to registerViewForInteraction. The icon, text and
                // title are bound for display but are left out of this list.
                val list = ArrayList<Int>()
                list.add(viewBinder.callToActionId)
                list.add(viewBinder.mainImageId)
                viewBinder.registerViewForInteraction(list)
                return viewBinder
            }
        }

        /**
         * No titleId is set here, unlike the other three binders.
         */
        class SaveEditImageEndNativeAd : BaseNativeAd(UNIT_ID_SAVE_EDIT_IMAGE_END) {
            override fun getViewBinder(): AmberViewBinder {
                val viewBinder = AmberViewBinder.Builder(R.layout.layout_ad_edit_save)
                    .callToActionId(R.id.tv_ad_todo)
                    .iconImageId(R.id.iv_ad_icon)
                    .mainImageId(R.id.iv_ad_big_img)
                    .privacyInformationIconImageId(R.id.iv_ad_choice)
                    .textId(R.id.tv_ad_desc)
                    .build()
                val list = ArrayList<Int>()
                list.add(viewBinder.callToActionId)
                list.add(viewBinder.mainImageId)
                viewBinder.registerViewForInteraction(list)
                return viewBinder
            }
        }

        class ExitEditDialogNativeAd : BaseNativeAd(UNIT_ID_EXIT_EDIT_DIALOG) {
            override fun getViewBinder(): AmberViewBinder {
                val viewBinder = AmberViewBinder.Builder(R.layout.layout_ad_bottom_dialog)
                    .callToActionId(R.id.tv_ad_todo)
                    .iconImageId(R.id.iv_ad_icon)
                    .mainImageId(R.id.iv_ad_big_img)
                    .privacyInformationIconImageId(R.id.iv_ad_choice)
                    .textId(R.id.tv_ad_desc)
                    .titleId(R.id.tv_ad_title)
                    .build()
                val list = ArrayList<Int>()
                list.add(viewBinder.callToActionId)
                list.add(viewBinder.mainImageId)
                viewBinder.registerViewForInteraction(list)
                return viewBinder
            }
        }

        class PhotosNativeAd : BaseNativeAd(UNIT_ID_PHOTO_LIST) {
            override fun getViewBinder(): AmberViewBinder {
                val viewBinder = AmberViewBinder.Builder(R.layout.layout_ad_photos_item)
                    .callToActionId(R.id.tv_ad_todo)
                    .iconImageId(R.id.iv_ad_icon)
                    .mainImageId(R.id.iv_ad_big_img)
                    .privacyInformationIconImageId(R.id.iv_ad_choice)
                    .textId(R.id.tv_ad_desc)
                    .titleId(R.id.tv_ad_title)
                    .build()
                val list = ArrayList<Int>()
                list.add(viewBinder.callToActionId)
                list.add(viewBinder.mainImageId)
                viewBinder.registerViewForInteraction(list)
                return viewBinder
            }
        }
    }
}
