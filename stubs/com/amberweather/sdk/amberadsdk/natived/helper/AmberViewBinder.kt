// Stand-in for the maker's ad SDK native view binder (com.amberweather.sdk.amberadsdk.natived.helper)
package com.amberweather.sdk.amberadsdk.natived.helper

import android.view.View

/** Which layout a native ad is drawn with and which of its views hold each part. */
class AmberViewBinder private constructor(b: Builder) {
    val layoutId = b.layoutId
    val callToActionId = b.callToActionId
    val mainImageId = b.mainImageId
    val textId = b.textId
    val titleId = b.titleId
    var clickableIds: List<Int> = emptyList()
        private set

    /** The views with these ids open the ad when clicked. */
    fun registerViewForInteraction(ids: List<Int>) {
        clickableIds = ids
    }

    class Builder(internal val layoutId: Int) {
        internal var callToActionId = View.NO_ID
        internal var iconImageId = View.NO_ID
        internal var mainImageId = View.NO_ID
        internal var privacyInformationIconImageId = View.NO_ID
        internal var textId = View.NO_ID
        internal var titleId = View.NO_ID

        fun callToActionId(id: Int) = apply { callToActionId = id }
        fun iconImageId(id: Int) = apply { iconImageId = id }
        fun mainImageId(id: Int) = apply { mainImageId = id }
        fun privacyInformationIconImageId(id: Int) = apply { privacyInformationIconImageId = id }
        fun textId(id: Int) = apply { textId = id }
        fun titleId(id: Int) = apply { titleId = id }
        fun build() = AmberViewBinder(this)
    }
}
