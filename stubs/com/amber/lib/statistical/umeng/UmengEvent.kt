// Stand-in for the maker's Umeng analytics sink (com.amber.lib.statistical.umeng)
package com.amber.lib.statistical.umeng

import android.content.Context
import android.util.Log
import com.amber.lib.statistical.EventAble

class UmengEvent private constructor() : EventAble(1) {
    fun init(context: Context, appKey: String, secretKey: String) {
        Log.i(TAG, "UmengEvent init $appKey")
    }

    companion object {
        private val instance = UmengEvent()

        @JvmStatic
        fun getInstance() = instance
    }
}
