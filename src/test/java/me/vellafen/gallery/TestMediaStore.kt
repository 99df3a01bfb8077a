/*
 * Inserted rows get sequential ids and are never removed, since delete changes nothing. update and
 * openFile find rows and files by the id at the end of the URI. Tests read rows and file(id)
 * directly to check what the app wrote.
 */
package me.vellafen.gallery

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * The gallery's provider ("media" authority) for tests: rows in memory, files in the cache dir.
 * Queries apply the caller's selection (col=?, col='text', col>n joined by AND) and "col [DESC]".
 */
class TestMediaStore : ContentProvider() {
    val rows = mutableListOf<MutableMap<String, Any?>>()

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = values!!.keySet().associateWithTo(mutableMapOf<String, Any?>()) { values.get(it) }
        // Ids start at 1 and equal position + 1. They are stored as Long so they compare equal to
        // the value of ContentUris.parseId.
        row["_id"] = rows.size + 1L
        if ("images" in uri.pathSegments) row["media_type"] = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        rows += row
        return ContentUris.withAppendedId(uri, row["_id"] as Long)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // The selection is ignored; single throws unless exactly one row has the URI's id.
        val row = rows.single { it["_id"] == ContentUris.parseId(uri) }
        values!!.keySet().forEach { row[it] = values.get(it) }
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    fun file(id: Any?) = File(context!!.cacheDir, "media-$id")

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val bound = args.orEmpty().iterator()
        val terms = selection.orEmpty().split(" AND ").filter { it.isNotBlank() }.map { term ->
            val (column, op, literal) = Regex("""\s*(\w+)\s*([=>])\s*(.+?)\s*""").matchEntire(term)!!.destructured
            // Each ? takes the next bound argument in order; a quoted literal loses its quotes.
            Triple(column, op, if (literal == "?") bound.next() else literal.trim('\''))
        }
        var found = rows.filter { row ->
            terms.all { (column, op, value) ->
                val v = row[column]?.toString()
                // A row lacking the column fails the term. > compares as doubles, so datetaken 100
                // passes datetaken>0; = compares the string forms.
                v != null && if (op == "=") v == value else v.toDouble() > value.toDouble()
            }
        }
        // Sorts ascending by the first word of the order, read as a Long, with rows lacking a
        // value first; DESC is then applied by reversing.
        order?.split(" ")?.let { (column) -> found = found.sortedBy { (it[column] as Number?)?.toLong() } }
        if (order?.endsWith(" DESC") == true) found = found.reversed()
        return MatrixCursor(projection).apply { found.forEach { row -> addRow(projection!!.map { row[it] }) } }
    }
}
