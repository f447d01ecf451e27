/*
 * Wires the app's analytics back ends into a shared StatisticalManager and gives the rest of the
 * app named helpers that report screen views and taps. init builds two user properties from
 * AppUseInfo and hands them to the back ends. It then registers each back end with the manager,
 * records the current use day and starts a daily report task. The nested objects hold fixed event
 * names and parameter keys. Each helper builds at most one string parameter and calls sendAllEvent
 * with MagiApplication.context on the same manager that init attaches the back ends to.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.statistical

import android.content.Context

import com.amber.lib.appusage.AppUseInfo
import com.amber.lib.statistical.StatisticalManager
import com.amber.lib.statistical.ecs.EcsEvent
import com.amber.lib.statistical.facebook.FacebookEvent
import com.amber.lib.statistical.firebase.FirebaseEvent
import com.amber.lib.statistical.firebase.extra.DefaultEventController
import com.amber.lib.statistical.umeng.UmengEvent
import com.umeng.analytics.MobclickAgent

import java.util.HashMap
import java.util.concurrent.TimeUnit

import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import selfie.camera.photo.snap.instagram.filter.beauty.R

object StatisticalWrapper {

    /**
     * The Context must be able to read the app's string resources, because the Umeng key and the
     * Facebook id both come from them.
     */
    @JvmStatic
    fun init(context: Context) {
        // The same AppUseInfo instance is read for the properties here and is updated at the end
        // of init.
        val appUseInfo = AppUseInfo.getInstance()
        // 用户属性
        val userProperties = HashMap<String, String>()
        // The counts are turned into strings once, here. The addUseDay call at the end of init
        // therefore does not change the values already placed in this map. The same map object is
        // handed to the Firebase, Facebook and EcsEvent setters.
        userProperties["install_day"] = appUseInfo.installDayCount.toString()
        userProperties["use_day"] = appUseInfo.useDayCount.toString()
        // 友盟
        UmengEvent.getInstance().init(context, context.packageName, context.resources.getString(R.string.umeng_sdk_secret_key))
        MobclickAgent.setDebugMode(true)
        // Umeng is the only back end here that gets no user properties. It is initialised with the
        // package name and a key from resources before it is registered.
        StatisticalManager.getInstance().addEventAble(UmengEvent.getInstance())
        // Each back end registration is followed by its own addDefaultType value (1, 4, 16 and 64,
        // in that order). Keep each pair together when adding or removing a back end.
        StatisticalManager
                .getInstance()
                .addDefaultType(1)
        // firebase
        val firebaseEvent = FirebaseEvent.getInstance()
        firebaseEvent.updateUserPropertys(context, userProperties)
        // The anonymous controller answers true for every context and event name, so this check
        // filters out no Firebase event.
        firebaseEvent.defaultEventController = (object : DefaultEventController() {
            override fun needSend(context: Context, name: String): Boolean {
                return true
            }
        })
        // Firebase gets its properties and its controller before it is registered with the
        // manager.
        StatisticalManager.getInstance().addEventAble(firebaseEvent)
        StatisticalManager.getInstance().addDefaultType(4)
        // facebook
        val facebookEvent = FacebookEvent.getInstance()
        // The Facebook id is set before the user properties are updated and before the instance is
        // registered.
        facebookEvent.init(context.resources.getString(R.string.facebook_sdk_facebook_id))
        facebookEvent.updateUserProperties(context, userProperties)
        StatisticalManager.getInstance().addEventAble(facebookEvent)
        StatisticalManager.getInstance().addDefaultType(16)
        // ecs
        val ecsEvent = EcsEvent.getInstance()
        // EcsEvent takes the properties map directly, without a context.
        ecsEvent.setUserProperties(userProperties)
        StatisticalManager.getInstance().addEventAble(ecsEvent)
        StatisticalManager.getInstance().addDefaultType(64)

        // Runs only after all four back ends have been registered.
        FacebookEvent.getInstance().sendAnalysisByDeepLink()
        appUseInfo.addUseDay()
        // startWork is given the fixed tag daily_report. Calling init a second time repeats
        // addUseDay and startWork as well as every registration.
        appUseInfo.startWork("daily_report")
    }

    /**
     * Camera screen events. openCamera, shiftLensFacing, filterSelect and closeCamera carry one
     * parameter; the shutter and filter-panel helpers send the bare event name.
     */
    object CameraEvent {

        private const val NAME_CAMERA_PV = "camera_pv"
        private const val NAME_CAMERA_SHUTTER = "camera_shutter"
        private const val NAME_CAMERA_SHIFT_CAM = "camera_shift_cam"
        private const val NAME_CAMERA_FILTER_OPEN = "camera_filter_open"
        private const val NAME_CAMERA_FILTER_CLOSE = "camera_filter_close"
        private const val NAME_CAMERA_FILTER_SELECT = "camera_filter_select"
        private const val NAME_CAMERA_CLOSE = "camera_close"

        private const val KEY_FROM = "from"
        private const val KEY_TO = "to"
        private const val KEY_FILTER = "filter"
        private const val KEY_OPEN_PERIOD = "open_period"

        /**
         * Public values for the from argument of openCamera. The parameter is a plain String, so
         * any other text is sent unchanged.
         */
        const val VALUE_CAMERA_FROM_MAIN = "main_page"
        const val VALUE_CAMERA_FROM_ALBUMS = "albums"
        const val VALUE_CAMERA_FROM_PHOTOS = "photos"
        const val VALUE_CAMERA_FROM_ICON = "icon"
        const val VALUE_CAMERA_FROM_PREVIEW = "preview"
        const val VALUE_CAMERA_FROM_PORTFOLIOS = "portfolios"

        const val VALUE_CAMERA_FROM_NOTIFICATION = "notification"

        /**
         * Public values matching the to parameter of shiftLensFacing. That function does not check
         * its argument against them.
         */
        const val VALUE_SHIFT_TO_FRONT = "front"
        const val VALUE_SHIFT_TO_BACK = "back"

        @JvmStatic
        fun openCamera(from: String) {
            // A new map is built on each call, holding only the from key, so calls never share
            // parameter state.
            val param = HashMap<String, String>()
            param[KEY_FROM] = from
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_CAMERA_PV, param)
        }

        @JvmStatic
        fun shutterClick() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_CAMERA_SHUTTER)
        }

        @JvmStatic
        fun shiftLensFacing(to: String) {
            val param = HashMap<String, String>()
            param[KEY_TO] = to
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_CAMERA_SHIFT_CAM, param)
        }

        @JvmStatic
        fun filterOpen() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_CAMERA_FILTER_OPEN)
        }

        @JvmStatic
        fun filterClose() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_CAMERA_FILTER_CLOSE)
        }

        /**
         * The filter number is sent as its decimal text: filter 3 becomes the value "3" under the
         * key filter.
         */
        @JvmStatic
        fun filterSelect(filter: Int) {
            val param = HashMap<String, String>()
            param[KEY_FILTER] = filter.toString()
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_CAMERA_FILTER_SELECT, param)
        }

        /**
         * Reports how long the camera stayed open, from elapsed milliseconds supplied by the
         * caller.
         */
        @JvmStatic
        fun closeCamera(milliseconds: Long) {
            val param = HashMap<String, String>()
            // toSeconds truncates toward zero: 2999 ms becomes "2", 999 ms becomes "0", and -1500
            // ms becomes "-1".
            param[KEY_OPEN_PERIOD] = TimeUnit.MILLISECONDS.toSeconds(milliseconds).toString()
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_CAMERA_CLOSE, param)
        }
    }

    /**
     * Gallery events. Names and keys are private, so callers use only the helper functions and the
     * public from values.
     */
    object GalleryEvent {

        /**
         * The page-view event name here is gallery_photo, while openPhotos uses gallery_photo_pv.
         * Both strings are exactly what the back ends receive, so changing either one renames the
         * reported event.
         */
        private const val NAME_GALLERY_PV = "gallery_photo"
        private const val NAME_GALLERY_PHOTO_PV = "gallery_photo_pv"
        private const val NAME_GALLERY_ALBUM_PV = "gallery_album_pv"
        private const val NAME_GALLERY_PREVIEW_PV = "gallery_preview_pv"
        private const val NAME_GALLERY_PREVIEW_SLIDE = "gallery_preview_slide"
        private const val NAME_GALLERY_PREVIEW_DELETE = "gallery_preview_delete"

        private const val KEY_FROM = "from"
        private const val KEY_IS_FULLSCREEN = "is_fullscreen"

        /**
         * These are the from values for openGallery; the VALUE_PREVIEW_ constants below belong to
         * openPreview.
         */
        const val VALUE_PHOTO_FROM_MAIN = "main_page"
        const val VALUE_PHOTO_FROM_CAMERA = "camera"
        const val VALUE_PHOTO_FROM_ICON = "icon"
        const val VALUE_PHOTO_FROM_NOTIFICATION = "notification"

        const val VALUE_PREVIEW_FROM_PHOTOS = "photos"
        const val VALUE_PREVIEW_FROM_ALBUMS = "albums"
        const val VALUE_PREVIEW_FROM_PORTFOLIOS = "portfolios"
        const val VALUE_PREVIEW_FROM_CAMERA = "camera"

        @JvmStatic
        fun openGallery(from: String) {
            val param = HashMap<String, String>()
            param[KEY_FROM] = from
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_GALLERY_PV, param)
        }

        @JvmStatic
        fun openPhotos() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_GALLERY_PHOTO_PV)
        }

        @JvmStatic
        fun openAlbum() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_GALLERY_ALBUM_PV)
        }

        @JvmStatic
        fun openPreview(from: String) {
            val param = HashMap<String, String>()
            param[KEY_FROM] = from
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_GALLERY_PREVIEW_PV, param)
        }

        @JvmStatic
        fun slidePreview(isFullscreen: Boolean) {
            val param = HashMap<String, String>()
            // The flag is sent as text: true gives "1" and false gives "0".
            param[KEY_IS_FULLSCREEN] = if (isFullscreen) "1" else "0"
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_GALLERY_PREVIEW_SLIDE, param)
        }

        @JvmStatic
        fun deletePreview() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_GALLERY_PREVIEW_DELETE)
        }
    }

    /**
     * Editor events. Only openEdit carries a parameter; every other helper sends the bare event
     * name.
     */
    object EditEvent {

        private const val NAME_EDIT_PV = "edit_pv"
        private const val NAME_EDIT_CROP_CLICK = "edit_crop_click"
        private const val NAME_EDIT_CROP_SAVE = "edit_crop_save"
        private const val NAME_EDIT_ADJUST_CLICK = "edit_adjust_click"
        private const val NAME_EDIT_ADJUST_SAVE = "edit_adjust_save"
        private const val NAME_EDIT_FILTER_CLICK = "edit_filter_click"
        private const val NAME_EDIT_FILTER_SELECT = "edit_filter_select"
        private const val NAME_EDIT_FILTER_SAVE = "edit_filter_save"
        private const val NAME_EDIT_TEXT_CLICK = "edit_text_click"
        private const val NAME_EDIT_TEXT_SAVE = "edit_text_save"
        private const val NAME_EDIT_NOT_SAVE_POPUP_PV = "edit_not_save_popup_pv"
        private const val NAME_EDIT_DONE_CLICK = "edit_done_click"
        private const val NAME_EDIT_SAVED_PV = "edit_saved_pv"
        private const val NAME_EDIT_SAVED_SHARE_CLICK = "edit_saved_share_click"

        private const val KEY_FROM = "from"

        /**
         * VALUE_EDIT_FROM_CAMERA and VALUE_EDIT_FROM_PREVIEW are camera_preview and photo_preview,
         * unlike the camera and preview values in the other objects. The same source page is
         * therefore reported under different strings depending on the event.
         */
        const val VALUE_EDIT_FROM_MAIN = "main_page"
        const val VALUE_EDIT_FROM_CAMERA = "camera_preview"
        const val VALUE_EDIT_FROM_PREVIEW = "photo_preview"
        const val VALUE_EDIT_FROM_NOTIFICATION = "notification"

        @JvmStatic
        fun openEdit(from: String) {
            val param = HashMap<String, String>()
            param[KEY_FROM] = from
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_PV, param)
        }

        @JvmStatic
        fun cropClick() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_CROP_CLICK)
        }

        @JvmStatic
        fun cropSave() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_CROP_SAVE)
        }

        @JvmStatic
        fun adjustClick() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_ADJUST_CLICK)
        }

        @JvmStatic
        fun adjustSave() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_ADJUST_SAVE)
        }

        @JvmStatic
        fun filterClick() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_FILTER_CLICK)
        }

        /**
         * Unlike CameraEvent.filterSelect, this sends no filter parameter, only the event name.
         */
        @JvmStatic
        fun filterSelect() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_FILTER_SELECT)
        }

        @JvmStatic
        fun filterSave() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_FILTER_SAVE)
        }

        @JvmStatic
        fun textClick() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_TEXT_CLICK)
        }

        @JvmStatic
        fun textSave() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_TEXT_SAVE)
        }

        @JvmStatic
        fun notSavePopupPv() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_NOT_SAVE_POPUP_PV)
        }

        @JvmStatic
        fun editDoneClick() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_DONE_CLICK)
        }

        @JvmStatic
        fun editSavedPv() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_SAVED_PV)
        }

        @JvmStatic
        fun editSavedShareClick() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_EDIT_SAVED_SHARE_CLICK)
        }
    }

    /**
     * Events not tied to one screen; all of them send the bare event name with no parameters.
     */
    object OtherEvent {

        private const val NAME_SCREENSHOTS_TAKE = "screenshots_take"
        private const val NAME_MAIN_PAGE_PV = "main_page_pv"
        private const val NAME_NOTIFICATION_SCREENSHOTS = "notification_screenshots"
        private const val NAME_FLASHLIGHT_PV = "flashlight_pv"
        private const val NAME_NOTIFICATION_BAR_CLOSE = "notification_bar_close"

        @JvmStatic
        fun screenshotsTake() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_SCREENSHOTS_TAKE)
        }

        @JvmStatic
        fun mainPagePv() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_MAIN_PAGE_PV)
        }

        @JvmStatic
        fun notificationScreenshots() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_NOTIFICATION_SCREENSHOTS)
        }

        @JvmStatic
        fun flashlightPv() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_FLASHLIGHT_PV)
        }

        @JvmStatic
        fun notificationBarClose() {
            StatisticalManager.getInstance().sendAllEvent(MagiApplication.context, NAME_NOTIFICATION_BAR_CLOSE)
        }
    }
}
