// Stand-in for the maker's analytics dispatcher and sink base (com.amber.lib.statistical)
package com.amber.lib.statistical

import android.content.Context
import android.util.Log

/** Sends each event to the registered sinks whose type is one of the default types. */
class StatisticalManager private constructor() {
    private val sinks = LinkedHashSet<EventAble>()
    private var defaultTypes = 0

    fun addEventAble(sink: EventAble) {
        sinks.add(sink)
    }

    /** [type] is a sink's bit flag; sendAllEvent reaches the sinks of the default types. */
    fun addDefaultType(type: Int) {
        defaultTypes = defaultTypes or type
    }

    fun sendAllEvent(context: Context, name: String, params: Map<String, String> = emptyMap()) {
        for (sink in sinks) {
            if (sink.type and defaultTypes != 0) sink.sendEvent(context, name, params)
        }
    }

    companion object {
        private val instance = StatisticalManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** One analytics sink: logs each event it accepts and keeps the user properties it was given. */
abstract class EventAble(val type: Int) {
    val userProperties = HashMap<String, String>()

    protected open fun needSend(context: Context, name: String) = true

    fun sendEvent(context: Context, name: String, params: Map<String, String>) {
        if (needSend(context, name)) Log.i(TAG, "${javaClass.simpleName} $name $params")
    }

    companion object {
        const val TAG = "AmberStatistical"
    }
}
