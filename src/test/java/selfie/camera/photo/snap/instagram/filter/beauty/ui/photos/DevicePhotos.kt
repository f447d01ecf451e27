package selfie.camera.photo.snap.instagram.filter.beauty.ui.photos

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowContentResolver
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import java.io.File

/** The phone's photos for the gallery tests: real JPEG files, listed in the media store. */
object DevicePhotos {
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /**
     * A phone's media store pages by `?limit=offset,count` (MediaUtils asks for 100 a page);
     * Robolectric's store ignores the parameter, so this applies it on the store's answer.
     */
    private class PagedStore(private val store: ContentProvider) : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = store.getType(uri)
        override fun insert(uri: Uri, values: ContentValues?) = store.insert(uri, values)
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = store.update(uri, values, s, a)
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = store.delete(uri, s, a)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, order: String?): Cursor {
            val all = store.query(uri, p, s, a, order)!!
            val (offset, count) = uri.getQueryParameter("limit")?.split(",")?.map { it.trim().toInt() } ?: return all
            return all.use { MatrixCursor(it.columnNames).apply {
                for (row in offset until offset + count) {
                    if (!it.moveToPosition(row)) break
                    addRow((0 until it.columnCount).map { i -> it.getString(i) })
                }
            } }
        }
    }

    fun install() = ShadowContentResolver.registerProviderInternal(
        MediaStore.AUTHORITY, PagedStore(ShadowContentResolver.getProvider(images))
    )

    /** Saves a photo taken at [time] into the album [album], as the phone's camera app does. */
    fun add(album: String, time: Long): File {
        val app = TestSupport.app
        val uri = app.contentResolver.insert(images, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_$time.jpg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "$album/")
            put(MediaStore.Images.Media.BUCKET_ID, album)
            put(MediaStore.Images.Media.DATE_TAKEN, time)
        })!!
        val path = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        return jpeg(File(path))
    }

    fun jpeg(file: File): File = file.also { f ->
        f.parentFile!!.mkdirs()
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Runs the looper until [done] holds (the app loads on IO threads, then posts to main). */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(300) { if (done()) return; TestSupport.idle(1) }
        assertTrue(what, done())
    }
}
