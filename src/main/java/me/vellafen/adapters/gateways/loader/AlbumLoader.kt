/*
 * Loads image albums from the device's MediaStore. It queries non-empty JPEG images newest first
 * and folds the cursor rows into one album per bucket. Callers get the loader through newInstance
 * and run it. They then pass the delivered cursor to getAlbums, which converts each row with
 * valueOf.
 */
package me.vellafen.adapters.gateways.loader

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import androidx.loader.content.CursorLoader
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.vellafen.android.R
import me.vellafen.models.Album
import timber.log.Timber

class AlbumLoader private constructor(context: Context) : CursorLoader(
    context,
    QUERY_URI,
    PROJECTION,
    SELECTION_FOR_SINGLE_MEDIA_TYPE,
    SELECTION_ARGS,
    BUCKET_ORDER_BY
) {
    private fun valueOf(cursor: Cursor): Album {
        val id = cursor.getString(cursor.getColumnIndex(BUCKET_ID))
        var name = cursor.getString(cursor.getColumnIndex(BUCKET_DISPLAY_NAME))
        // A null bucket name falls back to the localized unknown-album label.
        if (name == null) name = context.getString(R.string.gallery_album_unknown)

        return Album(id, name)
    }

    fun getAlbums(cursor: Cursor): List<Album> {
        cursor.moveToFirst()
        val buckets = mutableListOf<Album>()
        do {
            try {
                val bucket = valueOf(cursor)
                // Rows are sorted newest first, so keeping only the first row per bucket orders
                // albums by their newest photo: buckets A, B, A give [A, B].
                if (buckets.none { item -> item.id == bucket.id }) {
                    buckets.add(bucket)
                }
            } catch (e: Exception) {
                Timber.e(e)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } while (cursor.moveToNext())

        return buckets
    }

    companion object {
        private val QUERY_URI = MediaStore.Files.getContentUri("external")
        private val PROJECTION =
            arrayOf(MediaStore.Files.FileColumns.BUCKET_ID, MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
        /**
         * The media type is bound from SELECTION_ARGS, while the JPEG type and the positive size
         * are fixed in the text.
         */
        private const val SELECTION_FOR_SINGLE_MEDIA_TYPE = (
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND "
                + MediaStore.Files.FileColumns.MIME_TYPE + "='image/jpeg' AND "
                + MediaStore.Files.FileColumns.SIZE + ">0"
            )
        private const val BUCKET_ID = MediaStore.Files.FileColumns.BUCKET_ID
        private const val BUCKET_DISPLAY_NAME = MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        private const val BUCKET_ORDER_BY = (MediaStore.Files.FileColumns.DATE_TAKEN + " DESC")
        private val SELECTION_ARGS = arrayOf<String>(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString()
        )

        fun newInstance(context: Context): CursorLoader {
            return AlbumLoader(context)
        }
    }
}
