package me.vellafen.ui.photoeditor

import android.graphics.Bitmap
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.provider.MediaStore.MediaColumns.IS_PENDING
import me.vellafen.util.Constants
import me.vellafen.util.getDirectoryPicturesContentValues
import me.vellafen.util.getExternalPrimaryContentUri
import me.vellafen.util.getImageDisplayName
import java.io.FileOutputStream
import kotlin.io.use

/**
 * Writes the bitmap as a JPEG at the default quality into a new MediaStore image row. If any step
 * yields null, it returns without writing, and without raising an error.
 */
fun saveBitmapToGallery(activity: PhotoEditorActivity, saveBitmap: Bitmap) {
    val contentResolver = activity.contentResolver
    val imageContentValues =
        getDirectoryPicturesContentValues(getImageDisplayName())
    // A null result means no row was created, so there is nothing to write to.
    val imageUri = contentResolver.insert(
        getExternalPrimaryContentUri(), imageContentValues
    ) ?: return
    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // This three-argument overload needs API 19. Both the descriptor and the stream are closed
        // by use, innermost first.
        contentResolver.openFileDescriptor(imageUri, "w", null)
            ?.use { parcelFileDescriptor ->
                FileOutputStream(parcelFileDescriptor.fileDescriptor).use { fileOutputStream ->
                    saveBitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        Constants.JPEG_COMPRESS_QUALITY,
                        fileOutputStream
                    )
                }
            }
    } else {
        contentResolver.openOutputStream(imageUri)
            ?.use { saveBitmap.compress(Bitmap.CompressFormat.JPEG, Constants.JPEG_COMPRESS_QUALITY, it) }
    }
    // Mark the image as finished so other apps can see it
    if (SDK_INT >= Build.VERSION_CODES.Q) {
        // Clearing the values first means the update changes only IS_PENDING and does not resend
        // the name and directory.
        imageContentValues.clear()
        imageContentValues.put(IS_PENDING, 0)
        contentResolver.update(imageUri, imageContentValues, null, null)
    }
}
