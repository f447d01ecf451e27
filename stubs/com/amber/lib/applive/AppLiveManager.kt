// Stand-in for the maker's keep-alive library (com.amber.lib.applive)
package com.amber.lib.applive

import android.app.Service
import android.content.Intent
import android.util.Log
import com.amber.lib.config.GlobalConfig

class AppLiveManager private constructor() {
    private val services = LinkedHashSet<Class<out Service>>()
    private var launcher: ((Intent) -> Boolean)? = null

    fun addService(service: Class<out Service>) = apply { services.add(service) }

    /** [launcher] starts one service and returns whether it started. */
    fun setServiceLauncher(launcher: (Intent) -> Boolean) = apply { this.launcher = launcher }

    /** Starts each added service through the launcher. */
    fun startLiveService() {
        val context = GlobalConfig.getInstance().context
        for (service in services) {
            if (launcher?.invoke(Intent(context, service)) != true) Log.w("AppLiveManager", "not started: ${service.name}")
        }
    }

    companion object {
        private val instance = AppLiveManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
