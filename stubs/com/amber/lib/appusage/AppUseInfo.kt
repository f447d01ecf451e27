// Stand-in for the maker's app-usage library (com.amber.lib.appusage)
package com.amber.lib.appusage

import android.content.Context
import android.util.Log
import com.amber.lib.config.GlobalConfig
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** Install time, install days and use days, kept in SharedPreferences. */
class AppUseInfo private constructor() {
    private val prefs
        get() = GlobalConfig.getInstance().context.getSharedPreferences("amber_app_use_info", Context.MODE_PRIVATE)

    /** The first time the app asked, kept as the install time. */
    val installTime: Long
        get() = prefs.getLong(KEY_INSTALL, 0L).takeIf { it > 0L }
            ?: System.currentTimeMillis().also { prefs.edit().putLong(KEY_INSTALL, it).apply() }

    /** Calendar days since install; the install day is day 1. */
    val installDayCount: Int
        get() = (dayOf(System.currentTimeMillis()) - dayOf(installTime) + 1).toInt()

    val useDayCount: Int
        get() = prefs.getInt(KEY_USE_DAYS, 0)

    /** Counts today as a use day, once a day. */
    fun addUseDay() {
        val today = dayOf(System.currentTimeMillis())
        if (prefs.getLong(KEY_LAST_USE, -1L) != today) {
            prefs.edit().putLong(KEY_LAST_USE, today).putInt(KEY_USE_DAYS, useDayCount + 1).apply()
        }
    }

    /** Runs the named daily report once a day: logs the day counts. */
    fun startWork(name: String) {
        val key = "work_$name"
        val today = dayOf(System.currentTimeMillis())
        if (prefs.getLong(key, -1L) != today) {
            prefs.edit().putLong(key, today).apply()
            Log.i(TAG, "$name install_day=$installDayCount use_day=$useDayCount")
        }
    }

    private fun dayOf(time: Long) = TimeUnit.MILLISECONDS.toDays(time + TimeZone.getDefault().getOffset(time))

    companion object {
        private const val TAG = "AppUseInfo"
        private const val KEY_INSTALL = "install_time"
        private const val KEY_USE_DAYS = "use_days"
        private const val KEY_LAST_USE = "last_use_day"
        private val instance = AppUseInfo()

        @JvmStatic
        fun getInstance() = instance
    }
}
