// Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent)
package com.umeng.analytics

import android.content.Context
import android.util.Log

/**
 * Only logs each call, where Umeng's agent records sessions and page visits.
 */
object MobclickAgent {
    private const val TAG = "MobclickAgent"

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        Log.i(TAG, "debug mode $debug")
    }

    @JvmStatic
    fun onPageStart(page: String) {
        Log.i(TAG, "page start $page")
    }

    @JvmStatic
    fun onPageEnd(page: String) {
        Log.i(TAG, "page end $page")
    }

    @JvmStatic
    fun onResume(context: Context) {
        Log.i(TAG, "resume ${context.javaClass.simpleName}")
    }

    @JvmStatic
    fun onPause(context: Context) {
        Log.i(TAG, "pause ${context.javaClass.simpleName}")
    }
}
