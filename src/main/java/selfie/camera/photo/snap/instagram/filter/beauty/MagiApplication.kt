/*
 * Sets up process-wide services when the app starts. It stores itself as a global context, then
 * initializes the global config, statistics, the ad SDK, Bugly crash reporting and the app-live
 * keeper for NotificationService, in that order. The companion also holds the current
 * BaseActivity, which BaseActivity uses to finish its predecessor.
 */
package selfie.camera.photo.snap.instagram.filter.beauty

import android.app.Application
import android.content.Context
import com.amber.lib.applive.AppLiveManager
import com.amber.lib.config.GlobalConfig
import com.tencent.bugly.crashreport.CrashReport
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.service.NotificationService
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper

class MagiApplication : Application() {
    companion object {
        lateinit var context: Context
        var currentActivity: BaseActivity? = null

    }

    override fun onCreate() {
        super.onCreate()
        // This must run first because the ad classes read MagiApplication.context, and reading the
        // lateinit before it is set throws.
        context = this
        GlobalConfig.getInstance().init(context)
        StatisticalWrapper.init(context)
        AdWrapper.init()
        initBugly()
        initAppLive()
        initDoraemonKit()
    }

    private fun initAppLive() {
        AppLiveManager.getInstance()
            .addService(NotificationService::class.java)
            .setServiceLauncher {
                // Any exception from startService is caught and reported to AppLiveManager as
                // false, so it does not crash startup.
                return@setServiceLauncher try {
                    startService(it)
                    true
                } catch (e: Exception) {
                    false
                }
            }.startLiveService()
    }

    private fun initBugly() {
        //初始化Bugly SDK
        CrashReport.initCrashReport(
            applicationContext,
            getString(R.string.bugly_app_id),
            false
        )
    }

    private fun initDoraemonKit() {}
}
