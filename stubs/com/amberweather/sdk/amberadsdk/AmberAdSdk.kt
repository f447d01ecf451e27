// Stand-in for the maker's ad SDK entry point (com.amberweather.sdk.amberadsdk.AmberAdSdk)
package com.amberweather.sdk.amberadsdk

import android.util.Log

class AmberAdSdk private constructor() {
    /** Logs the app id the ad requests run under. */
    fun initSDK(appId: String, installTime: Long, debug: Boolean) {
        Log.i(TAG, "initSDK $appId debug=$debug")
    }

    companion object {
        const val TAG = "AmberAdSdk"
        private val instance = AmberAdSdk()

        @JvmStatic
        fun getInstance() = instance
    }
}
