// Stand-in for the maker's Facebook analytics sink (com.amber.lib.statistical.facebook)
package com.amber.lib.statistical.facebook

import android.content.Context
import android.util.Log
import com.amber.lib.statistical.EventAble

class FacebookEvent private constructor() : EventAble(16) {
    private var appId: String? = null

    fun init(appId: String) {
        this.appId = appId
        Log.i(TAG, "FacebookEvent init $appId")
    }

    fun updateUserProperties(context: Context, properties: Map<String, String>) {
        userProperties.putAll(properties)
    }

    /** There is no deferred deep link here; logs the check. */
    fun sendAnalysisByDeepLink() {
        Log.i(TAG, "FacebookEvent deep link check $appId")
    }

    companion object {
        private val instance = FacebookEvent()

        @JvmStatic
        fun getInstance() = instance
    }
}
