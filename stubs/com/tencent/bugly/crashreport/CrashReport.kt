// Stand-in for Tencent Bugly's crash reporter (com.tencent.bugly.crashreport.CrashReport)
package com.tencent.bugly.crashreport

import android.content.Context
import android.util.Log

object CrashReport {
    @JvmStatic
    fun initCrashReport(context: Context, appId: String, debug: Boolean) {
        Log.i("CrashReport", "initCrashReport $appId debug=$debug")
    }
}
