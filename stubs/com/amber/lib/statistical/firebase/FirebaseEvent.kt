// Stand-in for the maker's Firebase analytics sink (com.amber.lib.statistical.firebase)
package com.amber.lib.statistical.firebase

import android.content.Context
import com.amber.lib.statistical.EventAble
import com.amber.lib.statistical.firebase.extra.DefaultEventController

class FirebaseEvent private constructor() : EventAble(4) {
    /** May veto an event for this sink. */
    var defaultEventController: DefaultEventController? = null

    fun updateUserPropertys(context: Context, properties: Map<String, String>) {
        userProperties.putAll(properties)
    }

    override fun needSend(context: Context, name: String) =
        defaultEventController?.needSend(context, name) ?: true

    companion object {
        private val instance = FirebaseEvent()

        @JvmStatic
        fun getInstance() = instance
    }
}
