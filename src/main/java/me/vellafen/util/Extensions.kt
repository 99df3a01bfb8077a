/*
 * Helpers that extend Android types for image files, app storage, toasts, copying and MediaStore
 * entries. Files live under filesDir/vellafen/<directory>, and createAppFilesDirTempFile creates
 * that directory before making a file in it. copyOutputFileUri copies a content Uri into a local
 * file and returns a file Uri, or null on failure. getDirectoryPicturesContentValues,
 * getExternalPrimaryContentUri and getImageDisplayName together give the name, columns and
 * collection Uri for a JPEG insert into MediaStore.
 */
package me.vellafen.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Rotates about the origin and returns a new bitmap sized to the rotated bounds, so a 90-degree
 * turn of a 400x300 bitmap gives 300x400; filtering smooths angles that are not multiples of 90.
 */
fun Bitmap.rotate(degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(
        this,
        0,
        0,
        this.width,
        this.height,
        matrix,
        true
    )
}

/**
 * use closes the stream even if compress throws; an existing file is overwritten.
 */
fun Bitmap.saveJpegFile(outputFile: File, quality: Int = Constants.JPEG_COMPRESS_QUALITY) {
    outputFile.outputStream().use { out ->
        this.compress(Bitmap.CompressFormat.JPEG, quality, out)
    }
}

/**
 * Name is "vellafen-" plus a generated part; this directory must already exist.
 */
fun File.createTempFile(suffix: String): File {
    return File.createTempFile("vellafen-", suffix, this)
}

fun Context.getAppRootFilesDirPath(): String {
    // Parent of every directory that getAppFilesDirPath builds.
    return this.filesDir.absolutePath + File.separator + "vellafen"
}

/**
 * The default gives filesDir/vellafen/0.
 */
fun Context.getAppFilesDirPath(directoryName: String = "0"): String {
    return this.filesDir.absolutePath + File.separator + "vellafen" + File.separator + directoryName
}

/**
 * mkdirs runs first so the directory that createTempFile needs exists; a null directoryName falls
 * back to "0", so directoryName "video" with suffix ".mp4" gives
 * filesDir/vellafen/video/vellafen-<generated>.mp4.
 */
fun Context.createAppFilesDirTempFile(directoryName: String? = null, suffix: String): File {
    return if (directoryName != null) {
        File(
            this.getAppFilesDirPath(directoryName)
        ).apply { mkdirs() }.createTempFile(suffix)
    } else {
        File(
            this.getAppFilesDirPath()
        ).apply { mkdirs() }.createTempFile(suffix)
    }
}

/**
 * Takes literal text; the overload below takes a string resource id.
 */
fun Context.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(
        this,
        message,
        duration
    ).show()
}

fun Context.toast(resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(
        this,
        resId,
        duration
    ).show()
}

/**
 * If opening the source throws, the error goes to Timber and Crashlytics and null is returned
 * without touching outputFile. If the resolver returns a null stream, nothing is copied, but
 * outputFile is still opened, and so emptied, and its Uri is returned.
 */
fun Uri.copyOutputFileUri(outputFile: File, context: Context): Uri? {
    var inputStream: InputStream? = null
    try {
        inputStream = context.contentResolver.openInputStream(this)
    } catch (e: Exception) {
        Timber.w(e)
        FirebaseCrashlytics.getInstance().recordException(e)
        return null
    }
    try {
        inputStream.use { stream ->
            outputFile.outputStream().use { outputStream ->
                stream?.copyTo(outputStream)
                // Returning inside both use blocks closes both streams before the Uri is handed
                // back; an exception while copying ends in the null below.
                return Uri.fromFile(outputFile)
            }
        }
    } catch (e: Exception) {
        Timber.w(e)
        FirebaseCrashlytics.getInstance().recordException(e)
    }
    return null
}

/**
 * Column values for inserting a JPEG into MediaStore. From Android Q on, the entry goes under
 * Pictures and is marked pending, so it stays hidden until the caller clears IS_PENDING. On older
 * versions an absolute path in the public Downloads directory is set through DATA.
 */
fun getDirectoryPicturesContentValues(displayName: String): ContentValues {
    return ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        // MediaStore expects seconds, so 12345678 ms becomes 12345.
        put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            val directory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(directory, displayName)
            put(MediaStore.MediaColumns.DATA, file.absolutePath)
        }
    }
}

/**
 * From Q on, the primary external volume's image collection is used; older versions use the legacy
 * external Uri.
 */
fun getExternalPrimaryContentUri(): Uri {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
}

/**
 * Names resolve only to the second, so two calls within the same second give the same name;
 * Locale.ENGLISH keeps the digits ASCII.
 */
fun getImageDisplayName(): String {
    return "vellafen-" + SimpleDateFormat(
        "yyyyMMdd_HHmmss",
        Locale.ENGLISH
    ).format(Date()) + Constants.FILE_JPG_SUFFIX
}
