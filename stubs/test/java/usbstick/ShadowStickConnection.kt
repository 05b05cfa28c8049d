/*
 * Stand-in for a connection to a USB device (see README): hands transfers to the stand-in stick.
 */
package usbstick

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowStickConnection : ShadowUsbDeviceConnection() {
    lateinit var stick: UsbStick

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int,
    ) = stick.control(requestType, request, buffer)

    /**
     * The timeout is ignored here, since the stick answers at once, where Android waits up to it
     * for the device.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        if (endpoint.direction == UsbConstants.USB_DIR_IN) stick.bulkIn(buffer, length) else stick.bulkOut(buffer, length)
}
