/*
 * Turns the content picker's result into FileInfo details on the view model and reports query
 * failures through its message.
 */
package info.talveto.ecriso

import android.app.Application
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import app.usb.ContentQueryException
import app.usb.FileInfo
import app.usb.UsbViewModel

class UriResultCallback(
    private val viewModel: Lazy<UsbViewModel>,
) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        // Null means the picker was dismissed, and the existing details stay as they are.
        if (result == null) {
            return
        }
        viewModel.value.run {
            try {
                details.value = FileInfo(getApplication<Application>().contentResolver, result)
            } catch (e: ContentQueryException) {
                message.value = e.message
                // Clearing details keeps an earlier file's info from showing beside the error.
                details.value = null
            }
        }
    }

}
