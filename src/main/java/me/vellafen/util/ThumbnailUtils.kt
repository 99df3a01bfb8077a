/*
 * Makes a thumbnail for a video Uri. MediaMetadataRetriever reads a frame and is always released,
 * even if reading fails. A missing frame raises MediaMetadataRetrieverException. A frame wider
 * than 750 pixels is scaled down to that width, keeping its aspect ratio.
 */
package me.vellafen.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import timber.log.Timber

class ThumbnailUtils {
    companion object {
        @Throws(MediaMetadataRetrieverException::class)
        fun createVideoThumbnail(context: Context, uri: Uri): Bitmap {
            val media = MediaMetadataRetriever()
            try {
                media.setDataSource(context, uri)
            } catch (e: Exception) {
                Timber.w(e, uri.toString())
            }
            // A failed setDataSource is only logged; a null frame ends here with
            // MediaMetadataRetrieverException, after the retriever is released.
            var bitmap = try { media.frameAtTime } finally { media.release() } ?: throw MediaMetadataRetrieverException()
            // resize bitmap
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            val maxSize = 750
            // Only width is limited, so a tall frame up to 750 wide keeps its size.
            if (bitmapWidth > maxSize) {
                // A 1920x1080 frame gives ratio 0.390625, so it becomes 750x422, because 421.875
                // rounds up.
                val ratio = maxSize / bitmapWidth.toFloat()
                val newWidth = Math.round(ratio * bitmapWidth)
                val newHeight = Math.round(ratio * bitmapHeight)
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            }
            return bitmap
        }
    }
}
