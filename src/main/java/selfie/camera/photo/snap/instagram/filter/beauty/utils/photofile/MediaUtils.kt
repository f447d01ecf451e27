/*
 * Lists photo and video albums ("buckets") and their items from the Android MediaStore, plus files
 * in the camera engine's own media directory, each public call running on the IO dispatcher in
 * GlobalScope and returning a Deferred. A bucket row gets its count and a newest-first thumbnail
 * by reusing the in-bucket listing. That listing takes two queries: an id-only query paged by a
 * "limit" query parameter, then a query for path, id and date of those ids. The second pass can
 * interleave day headers and ad slots for a grid. A null content resolver or cursor gives an empty
 * list or a count of zero.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile

import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import java.io.File
import java.util.Arrays

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.utils.fileExists
import selfie.camera.photo.snap.instagram.filter.beauty.utils.isSameDay
import selfie.camera.photo.snap.instagram.filter.beauty.utils.notificationMedia

object MediaUtils {

    /**
     * Column names used in the projections and sort orders below; imageUri and videoUri pick which
     * collection a shared helper queries.
     */
    private val id = MediaStore.Images.Media._ID
    private val data = MediaStore.Images.Media.DATA
    private val bucketId = MediaStore.Images.Media.BUCKET_ID
    private val dateTime = MediaStore.Images.Media.DATE_TAKEN
    private val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /**
     * Callers await the Deferred; the grouped query and the per-bucket thumbnail lookups run off
     * the main thread.
     */
    fun listImageBucketAsync(): Deferred<ArrayList<BucketModel>> {
        return GlobalScope.async(Dispatchers.IO) {
            listMediaBucket(imageUri)
        }
    }

    private fun listMediaBucket(uri: Uri): ArrayList<BucketModel> {
        val list = ArrayList<BucketModel>()
        // From Q onward the projection carries no COUNT column, so each bucket's count comes from
        // a separate query in the loop below.
        val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media._ID
            )
        } else {
            arrayOf(
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media._ID,
                "COUNT (${MediaStore.Images.Media.BUCKET_ID}) AS media_count"
            )
        }
        // The selection closes the WHERE clause early so the query is grouped by bucket
        val cursor = MagiApplication.context.contentResolver?.query(
            uri,
            projection,
            "0=0) group by (${MediaStore.Images.Media.BUCKET_ID}",
            null,
            "${MediaStore.Images.Media.DATE_TAKEN} desc"
        )
        cursor?.let {
            while (it.moveToNext()) {
                val model = BucketModel()
                model.displayName =
                    it.getString(it.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
                        ?: ""
                model.bucketId = it.getString(it.getColumnIndex(MediaStore.Images.Media.BUCKET_ID))
                // On Q and later this runs one extra count query per bucket row.
                model.mediaCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getBucketMediaCount(model.bucketId, uri)
                } else {
                    it.getInt(it.getColumnIndex("media_count"))
                }
                // Fetches one item (from 0, size 1) sorted by date taken descending; if the bucket
                // has none, or that file no longer exists and is skipped, the thumbnail becomes an
                // empty string.
                model.thumbnailUri = listImageInBucket(model.bucketId, uri, 0, 1).firstOrNull()?.imageUri ?: ""
                list.add(model)
            }
            it.close()
        }

        return list
    }

    /**
     * isMultiItem inserts day header items and isAddAdItem inserts ad items; from and size page
     * through the bucket.
     */
    fun listImageInBucketAsync(bucketId: String?, from: Int, size: Int, isMultiItem: Boolean = false, isAddAdItem: Boolean = false): Deferred<ArrayList<MediaModel>> {
        return GlobalScope.async(Dispatchers.IO) {
            listImageInBucket(bucketId, imageUri, from, size, isMultiItem, isAddAdItem)
        }
    }

    private fun listMediaIdInBucket(bucketId: String?, uri: Uri, from: Int, size: Int): ArrayList<Int> {
        val projection = arrayOf(MediaStore.Images.Media._ID)
        // A null bucketId drops the filter, so ids come from the whole collection.
        val selection = if (bucketId == null) {
            null
        } else "${MediaStore.Images.Media.BUCKET_ID} = ?"
        val selectionArgs = if (selection == null) {
            null
        } else listOf(bucketId).toTypedArray()

        // For example, from=30 and size=30 gives the query "limit=30,30", read as offset then
        // count.
        val limitUri = uri.buildUpon().encodedQuery("limit=$from,$size").build()
        // A negative size ignores the paging and asks for every matching id.
        val limit = if (size < 0) {
            uri.buildUpon().build()
        } else limitUri

        val cursor = MagiApplication.context.contentResolver?.query(
            limit,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Images.Media.DATE_TAKEN} desc"
        )
        val idList = ArrayList<Int>()
        cursor?.let {
            while (it.moveToNext()) {
                idList.add(it.getInt(it.getColumnIndex(id)))
            }
            it.close()
        }
        return idList
    }

    private fun getBucketMediaCount(bucketId: String?, uri: Uri): Int {
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val selection = if (bucketId == null) {
            null
        } else "${MediaStore.Images.Media.BUCKET_ID} = ?"
        val selectionArgs = if (selection == null) {
            null
        } else listOf(bucketId).toTypedArray()

        val mediaUri = uri.buildUpon().build()
        val cursor = MagiApplication.context.contentResolver?.query(
            mediaUri,
            projection,
            selection,
            selectionArgs,
            null
        )
        // Counts rows rather than reading them; the elvis branch returns 0 when the query gave no
        // cursor.
        return cursor?.let {
            val count = it.count
            it.close()
            count
        } ?: return 0
    }

    fun listVideoBucketAsync(): Deferred<ArrayList<BucketModel>> {
        return GlobalScope.async(Dispatchers.IO) {
            listMediaBucket(videoUri)
        }
    }

    /**
     * Videos get neither day headers nor ad items, since the defaults stay false.
     */
    fun listVideoInBucketAsync(bucketId: String?, from: Int, size: Int): Deferred<ArrayList<MediaModel>> {
        return GlobalScope.async(Dispatchers.IO) {
            listImageInBucket(bucketId, videoUri, from, size)
        }
    }

    /**
     * The result follows date taken, newest first, not the order of ids.
     */
    fun listImageByIdsAsync(ids: ArrayList<Int>): Deferred<ArrayList<MediaModel>> {
        return GlobalScope.async(Dispatchers.IO) {
            listMediaByIds(ids, imageUri)
        }
    }

    fun listVideoByIdsAsync(ids: ArrayList<Int>): Deferred<ArrayList<MediaModel>> {
        return GlobalScope.async(Dispatchers.IO) {
            listMediaByIds(ids, videoUri)
        }
    }

    private fun listImageInBucket(bucketId: String?, uri: Uri, from: Int, size: Int, isMultiItem: Boolean = false, isAddAdItem: Boolean = false): ArrayList<MediaModel> {
        val idList = listMediaIdInBucket(bucketId, uri, from, size)
        return listMediaByIds(idList, uri, isMultiItem, isAddAdItem, from)
    }

    /**
     * index starts at from so that ad positions stay consistent across pages; columns is the grid
     * width used to place ads.
     */
    private fun listMediaByIds(idList: ArrayList<Int>, uri: Uri, isMultiItem: Boolean = false, isAddAdItem: Boolean = false, from: Int = 0, columns: Int = 3): ArrayList<MediaModel> {
        var index = from
        val list = ArrayList<MediaModel>()
        // Returning early keeps the query from being built with an empty "in ()" list.
        if (idList.isEmpty()) {
            return list
        }
        // One placeholder per id: three ids give "_id in (?,?,?)", with the ids bound as strings
        // below.
        val selectionArg = StringBuilder()
        val range = idList.size
        selectionArg.append("${MediaStore.Images.Media._ID} in (")
        selectionArg.append("?")
        for (i in 1 until range) {
            selectionArg.append(",")
            selectionArg.append("?")
        }
        selectionArg.append(")")

        val selection = selectionArg.toString()
        val selectionArgs = Array(range) {
            ""
        }
        idList.forEachIndexed { index, integer ->
            selectionArgs[index] = integer.toString()
        }

        val projection: Array<String> = arrayOf(data, id, dateTime)
        val cursor = MagiApplication.context.contentResolver?.query(
            uri,
            projection,
            selection,
            selectionArgs,
            "$dateTime desc"
        )
        // Tracks the date of the last header emitted; a new header is added when isSameDay reports
        // a different day from it.
        var currentTime = 0L
        cursor?.let {
            while (it.moveToNext()) {
                val item = MediaModel()
                item.imageUri =
                    it.getString(it.getColumnIndex(data))
                item.imageId = it.getInt(it.getColumnIndex(id))
                item.dateTime = it.getLong(it.getColumnIndex(dateTime))

                // Skip files that were deleted outside the app
                if (!fileExists(item.imageUri)) {
                    File(item.imageUri).notificationMedia()
                    // Skipped files do not advance index, so ad placement counts only listed
                    // items.
                    continue
                }

                // Check different day to add day value as header for item
                if (isMultiItem && !isSameDay(currentTime, item.dateTime)) {
                    val dayItem = MediaModel()
                    // Day headers and ad slots carry no file path.
                    dayItem.type = MediaModel.TYPE_DATE
                    dayItem.dateTime = item.dateTime
                    list.add(dayItem)
                    currentTime = dayItem.dateTime
                }

                // Add ad item where required
                if (isAddAdItem) {
                    // The ad item goes before the item at that index; day headers and ad items do
                    // not advance index.
                    if (isNeedAddAdItem(index, columns)) {
                        val adItem = MediaModel()
                        adItem.type = MediaModel.TYPE_AD
                        adItem.dateTime = item.dateTime
                        list.add(adItem)
                    }
                }

                list.add(item)
                index++
            }
            it.close()
        }
        return list
    }

    /**
     * With 3 columns, row = index / 3 and col = index % 3; the check holds at rows 3, 11, 19, i.e.
     * indices 9, 33, 57. Rows below 3 give a negative remainder, so no ad appears there.
     */
    private fun isNeedAddAdItem(index: Int, columns: Int): Boolean {
        val row = index / columns
        val col = index % columns
        return ((row - 3) % 8) == 0 && col == 0
    }

    /**
     * Unlike the MediaStore calls, this reads the camera engine's media directory directly.
     */
    fun getArtPhotoAsync(): Deferred<ArrayList<MediaModel>> {
        return GlobalScope.async(Dispatchers.IO) {
            getArtPhoto()
        }
    }

    private fun getArtPhoto(): ArrayList<MediaModel> {
        val list = ArrayList<MediaModel>()
        val files = MagiCameraEngine.mediaDirPath.listFiles()
        // Newest first
        Arrays.sort(files) { file1, file2 ->
            val delta = file1.lastModified()- file2.lastModified()
            // Mapping the Long delta to -1, 0 or 1 avoids narrowing it to Int; a newer file1 gives
            // -1, so later files sort first.
            when {
                delta > 0L -> {
                    -1
                }
                delta == 0L -> 0
                else -> 1
            }
        }
        files.forEach {
            // Directories are ignored; only plain files become items, with the modification time
            // as their date.
            if (!it.isDirectory) {
                if (!it.exists()) {
                    it.notificationMedia()
                } else {
                    val item = MediaModel()
                    item.imageUri = it.absolutePath
                    item.dateTime = it.lastModified()
                    list.add(item)
                }
            }
        }
        return list
    }
}
