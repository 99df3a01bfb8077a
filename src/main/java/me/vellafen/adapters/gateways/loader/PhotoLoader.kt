/*
 * Loads the JPEG photos of one album from MediaStore, newest first, and turns each row into a
 * Photo holding the media id and its content URI. newInstance binds the image media type and the
 * album's bucket id as selection arguments. getPhotos then reads the delivered cursor row by row
 * through valueOf.
 */
package me.vellafen.adapters.gateways.loader

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import androidx.loader.content.CursorLoader
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.vellafen.models.Album
import me.vellafen.models.Photo
import timber.log.Timber

class PhotoLoader private constructor(context: Context, selectionArgs: Array<String>) : CursorLoader(
    context,
    QUERY_URI,
    PROJECTION,
    SELECTION_ALBUM_FOR_SINGLE_MEDIA_TYPE,
    selectionArgs,
    ORDER_BY
) {
    private fun valueOf(cursor: Cursor): Photo {
        val mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
        // The content URI is the query URI with the row id appended, so id 42 gives the external
        // files URI ending in /42.
        val contentUri = ContentUris.withAppendedId(QUERY_URI, mediaId)
        return Photo(mediaId, contentUri)
    }

    fun getPhotos(cursor: Cursor): List<Photo> {
        cursor.moveToFirst()
        val result = mutableListOf<Photo>()
        // The count check returns an empty list for an empty cursor instead of reading a missing
        // row.
        if (cursor.count > 0) do {
            try {
                result.add(this.valueOf(cursor))
            } catch (e: Exception) {
                Timber.e(e)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } while (cursor.moveToNext())
        return result
    }

    companion object {
        private val QUERY_URI = MediaStore.Files.getContentUri("external")
        private val PROJECTION = arrayOf(MediaStore.Files.FileColumns._ID)
        private val SELECTION_ALBUM_FOR_SINGLE_MEDIA_TYPE = (
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND "
                + " " + MediaStore.Files.FileColumns.BUCKET_ID + "=? AND "
                + MediaStore.Files.FileColumns.MIME_TYPE + "='image/jpeg' AND "
                + MediaStore.Files.FileColumns.SIZE + ">0"
            )
        private val ORDER_BY: String = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC"

        fun newInstance(context: Context, album: Album): CursorLoader {
            return PhotoLoader(
                context,
                arrayOf<String>(
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                    album.id
                )
            )
        }
    }
}
