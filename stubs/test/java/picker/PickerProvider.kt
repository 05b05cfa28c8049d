/*
 * Stand-in for the system's file picker and its documents provider (see README): serves files by
 * path with their display name and size, and hands a file's URI back as the picker's result.
 */
package picker

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class PickerProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? {
        val file = File(uri.path!!)
        if (!file.isFile) return null
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    /**
     * Opens the file read-only whatever mode is asked, where a real documents provider honours a
     * mode that asks for writing.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Every file gets this one fixed type here, where the system's provider gives each document
     * its own type.
     */
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "picker.documents"

        fun uri(file: File): Uri = Uri.parse("content://$AUTHORITY${file.absolutePath}")

        /** Answers the picker that [activity] started last with [file], or cancels it when null. */
        fun answer(activity: Activity, file: File?) {
            Robolectric.setupContentProvider(PickerProvider::class.java, AUTHORITY)
            val picker = shadowOf(activity).nextStartedActivityForResult
            val result = file?.let { Intent().setData(uri(it)) }
            shadowOf(activity).receiveResult(picker.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
    }
}
