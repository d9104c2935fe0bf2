/*
 * Stand-in for the device's MediaStore provider, for its Downloads collection alone. An inserted
 * entry is a new file in the public directory that RELATIVE_PATH names; while DISPLAY_NAME is taken
 * there, the file is named "name (1).ext", "name (2).ext" and so on. Its DATA column is its path.
 */
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreDownloads : ContentProvider() {
    private val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val directory = Environment.getExternalStoragePublicDirectory(
            values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).trimEnd('/')
        ).apply { mkdirs() }
        val name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        val base = name.substringBeforeLast('.')
        var file = File(directory, name)
        var copy = 0
        while (!file.createNewFile()) file = File(directory, "$base (${++copy})${name.substring(base.length)}")
        files += file
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(file(uri).path)) }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    private fun file(uri: Uri) = files[ContentUris.parseId(uri).toInt() - 1]
}
