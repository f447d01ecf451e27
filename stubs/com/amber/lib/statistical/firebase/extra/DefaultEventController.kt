// Stand-in for the maker's Firebase event filter (com.amber.lib.statistical.firebase.extra)
package com.amber.lib.statistical.firebase.extra

import android.content.Context

/** Decides per event name whether the sink sends it. */
abstract class DefaultEventController {
    abstract fun needSend(context: Context, name: String): Boolean
}
