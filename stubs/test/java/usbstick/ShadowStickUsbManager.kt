/*
 * Stand-in for the system's USB service (see README): opens a stand-in stick, and answers a
 * permission request as the system's dialog would, through the app's own PendingIntent.
 */
package usbstick

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowStickUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        super.openDevice(device)?.also {
            Shadow.extract<ShadowStickConnection>(it).stick = UsbStick.attached.getValue(device.deviceName)
        }

    /**
     * Answers at once with the stick's grant flag, where Android asks the user in a dialog; a
     * device with no stick is denied.
     */
    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        val granted = UsbStick.attached[device.deviceName]?.grant == true
        pendingIntent.send(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
        )
    }
}
