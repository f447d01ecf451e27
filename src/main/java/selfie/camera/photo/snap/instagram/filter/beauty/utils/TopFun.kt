/*
 * Helpers for the app, most of them working through the application context from MagiApplication.
 * They cover dp conversion, runtime permission checks, file sharing and deletion, bitmap decoding,
 * scaling, rotating and JPEG saving, media scanning, screen size, opening URLs and toasts. A
 * bitmap decoded from a file gets its EXIF angle from getBitmapDegree and is then turned by
 * rotateBitmap. A saved bitmap is passed to notificationMedia for the media scanner. scaleBitmap
 * and rotateBitmap may recycle their input, so callers keep only the returned bitmap.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine

fun dp2px(dp: Float): Int {
    val scale = MagiApplication.context.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
    // 0.5, which is 28 px.
    return (dp * scale + 0.5f).toInt()
}

fun hasPermission(permission: String): Boolean = ContextCompat.checkSelfPermission(
    MagiApplication.context,
    permission
) == PackageManager.PERMISSION_GRANTED

fun hasPermissions(permissions: Array<String>): Boolean {
    // Stops at the first permission not granted; an empty array yields true.
    for (per in permissions) if (!hasPermission(per)) return false
    return true
}

fun getOpenAlumsPermissions(): Array<String> {
    return arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
}

fun hasOpenAlumsPermissions(): Boolean {
    // Below API 23 permissions are granted at install time, so no runtime check is made.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
    return hasPermissions(getOpenAlumsPermissions())
}

fun getOpenCameraPermissions(): Array<String> {
    return arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
}

fun hasOpenCameraPermissions(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
    return hasPermissions(getOpenCameraPermissions())
}

fun File.deleteFile(): Boolean {
    val file = this
    // Yields false for a missing path or a directory, so a directory is never deleted here.
    return if (file.exists() && file.isFile) file.delete()
    else false
}

fun File.shareFile() {
    val file = this
    val intent = Intent()
    var imageUri: Uri?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        try {
            imageUri = FileProvider.getUriForFile(
                MagiApplication.context,
                MagiApplication.context.packageName + ".fileProvider",
                file
            )
        } catch (e: Exception) {
            return
        }
        // Lets the receiving app read the content URI without holding a storage permission of its
        // own.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    } else imageUri = Uri.fromFile(file)
    intent.putExtra(Intent.EXTRA_STREAM, imageUri)
    intent.type = "image/*"
    intent.action = Intent.ACTION_SEND
    val chooserIntent = Intent.createChooser(
        intent,
        MagiApplication.context.getString(R.string.share_hint)
    )
    // Needed because the chooser is started from the application context rather than from an
    // activity.
    chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    MagiApplication.context.startActivity(chooserIntent)
}

fun fileExists(uri: String): Boolean {
    val file = File(uri)
    return file.exists()
}

fun getBitmapSize(fileUri: String?): IntArray {
    val options = BitmapFactory.Options()
    // Only the header is read, so no pixel memory is allocated; the array holds width then height.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(fileUri, options)
    val size = IntArray(2)
    size[0] = options.outWidth
    size[1] = options.outHeight
    return size
}

/**
 * Shared by isSameDay only; the pattern keeps year, month and day, so times are compared by
 * calendar day in the default time zone.
 */
private val fmt = SimpleDateFormat("yyyMMdd", Locale.US)

fun Bitmap.saveBitmap(
    parent: File = MagiCameraEngine.mediaDirPath,
    childName: String = "${System.currentTimeMillis()}.jpg",
    isNeedRecycle: Boolean = false,
): File {
    val bitmap = this
    val file = File(parent, childName)
    // use closes the stream even if compress throws; quality 100 is the highest JPEG setting.
    FileOutputStream(file).use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.flush()
    }
    // Runs after the stream is closed, so the scanner sees the finished file.
    file.notificationMedia()
    // The bitmap is recycled only when asked and if not already recycled; otherwise the caller can
    // still use it.
    if (isNeedRecycle && !bitmap.isRecycled) {
        bitmap.recycle()
    }
    return file
}

fun scaleBitmap(newWidth: Int, newHeight: Int, originalBitmap: Bitmap): Bitmap {
    // Width and height are scaled separately, so the aspect ratio can change: 1000x500 to 500x500
    // gives scaleW 0.5 and scaleH 1.0.
    val scaleW = newWidth * 1.0f / originalBitmap.width
    val scaleH = newHeight * 1.0f / originalBitmap.height
    val matrix = Matrix()
    matrix.postScale(scaleW, scaleH)
    val bitmap = Bitmap.createBitmap(
        originalBitmap,
        0,
        0,
        originalBitmap.width,
        originalBitmap.height,
        matrix,
        true
    )
    // The source is recycled, so callers must not touch it afterwards. At its own size of an
    // immutable source, createBitmap hands back the source itself, which stays.
    if (bitmap !== originalBitmap) originalBitmap.recycle()
    return bitmap
}

fun rotateBitmap(bitmap: Bitmap, rotate: Float): Bitmap {
    // A zero angle returns the same bitmap untouched; any other angle recycles the input and
    // returns a new one, with width and height swapped for 90 or 270.
    if (rotate == 0f) return bitmap
    val mtx = Matrix()
    mtx.postRotate(rotate)
    val rotateBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, mtx, true)
    bitmap.recycle()
    return rotateBmp
}

fun getFileBitmap(path: String?): Bitmap {
    // The pixels are decoded as stored, then turned upright by the angle from the EXIF orientation
    // tag.
    val bitmap = BitmapFactory.decodeFile(path)
    val degree = getBitmapDegree(path)
    return rotateBitmap(bitmap, degree.toFloat())
}

fun getBitmapDegree(path: String?): Int {
    var degree = 0
    try {
        val exifInterface = ExifInterface(path)
        val orientation = exifInterface.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        // Only the three plain rotations map to an angle; mirrored orientations and a missing tag
        // give 0, as does an IOException while opening the file.
        degree = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return degree
}

// A picture counts as long when it is more than three times as high as it is wide
fun String.isLongPicture(): Boolean {
    val bitmapSize = getBitmapSize(this)
    // A 1080x3500 image gives 3500 > 3240, so it counts as long; 1080x3000 does not.
    return bitmapSize[1] > (bitmapSize[0] * 3)
}

fun File.notificationMedia() {
    val photoFile = this
    // Before API 24 the legacy new-picture broadcast is sent too; on every version the file then
    // goes to the media scanner, with a MIME type looked up from its extension, such as image/jpeg
    // for jpg.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        MagiApplication.context.sendBroadcast(
            Intent(Camera.ACTION_NEW_PICTURE).setData(
                Uri.fromFile(
                    photoFile
                )
            )
        )
    }
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(photoFile.extension)
    MediaScannerConnection.scanFile(
        MagiApplication.context,
        arrayOf(photoFile.absolutePath),
        arrayOf(mimeType),
        null
    )
}


fun getScreenWidth(): Int {
    val dm: DisplayMetrics = MagiApplication.context.resources.displayMetrics
    return dm.widthPixels
}

fun getScreenHeight(): Int {
    val dm: DisplayMetrics = MagiApplication.context.resources.displayMetrics
    return dm.heightPixels
}

fun openUrl(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Nothing is started when no installed app can handle the URL, so no ActivityNotFoundException
    // is thrown.
    if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
    }
}

fun goGPMarket(context: Context) {
    // Opens the store listing for this app's own package id through openUrl.
    openUrl(context, "https://play.google.com/store/apps/details?id=${context.packageName}")
}

fun isSameDay(time1: Long, time2: Long): Boolean =
    fmt.format(time1) == fmt.format(time2)

fun showToast(msgId: Int) {
    // Uses the application context, so it can be called without an activity.
    Toast.makeText(MagiApplication.context,msgId,Toast.LENGTH_SHORT).show()
}
