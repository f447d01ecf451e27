/*
 * Describes one media-list entry, its type marking it as an item, a date header or an ad, with an
 * image id, URI and timestamp. isEquals compares entries field by field. Parcel support writes
 * only a marker int, so the creator rebuilds an entry with default field values.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile

import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Locale

class MediaModel : Parcelable {
    var type: Int = 0
    var imageId: Int = 0
    var imageUri: String = ""
    var dateTime: Long = 0L

    fun isEquals(other: Any?): Boolean {
        // MediaModel does not override equals, so this checks identity; distinct objects go on to
        // the field comparison.
        if (other == this) {
            return true
        } else if (other is MediaModel) {
            // Fields are checked in order and the first difference returns false; all four equal
            // returns true.
            when {
                other.type != type -> {
                    return false
                }
                other.imageId != imageId -> {
                    return false
                }
                other.dateTime != dateTime -> {
                    return false
                }
                other.imageUri != imageUri -> {
                    return false
                }
                else -> return true
            }
        }
        // Null and other types are never equal.
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    class Creator : Parcelable.Creator<MediaModel> {
        override fun newArray(size: Int): Array<MediaModel?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): MediaModel? {
            // A nonzero marker gives a fresh MediaModel with default fields; zero gives null.
            return if (parcel.readInt() != 0) { MediaModel() } else null
        }

    }

    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_DATE = 1
        const val TYPE_AD = 2
        @JvmField
        val CREATOR: Parcelable.Creator<MediaModel> = MediaModel.Creator()
        /**
         * One shared month, day and year formatter, fixed to the default locale when the companion
         * is first loaded.
         */
        val photoDateFormat = SimpleDateFormat("MMM dd,yyyy", Locale.getDefault())
    }
}
