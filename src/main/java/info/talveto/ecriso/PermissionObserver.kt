/*
 * Selects a device automatically only when the observed list has exactly one entry. Null, empty or
 * longer lists leave the selection unchanged.
 */
package info.talveto.ecriso

import androidx.lifecycle.Observer
import app.usb.DeviceSession
import app.usb.UsbViewModel

class PermissionObserver(private val viewModel: Lazy<UsbViewModel>) : Observer<List<DeviceSession>?> {
    override fun onChanged(t: List<DeviceSession>?) {
        t?.singleOrNull()?.let {
            viewModel.value.selectedDevice.value = it
        }
    }
}
