// Stand-in for the maker's global config library (com.amber.lib.config)
package com.amber.lib.config

import android.content.Context

/** Holds the application context the other com.amber.lib stand-ins work with. */
class GlobalConfig private constructor() {
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    companion object {
        private val instance = GlobalConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
