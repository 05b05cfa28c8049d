/*
 * Stand-in for the USB mass-storage library that no registry here serves (see README):
 * moves data to and from a device through Android's UsbDeviceConnection.
 */
package massstorage

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException
import java.nio.ByteBuffer

class UsbCommunication(
    private val connection: UsbDeviceConnection,
    private val outEndpoint: UsbEndpoint,
    private val inEndpoint: UsbEndpoint,
) {
    // A negative count is a failure; a stick with one logical unit may refuse Get Max LUN this way.
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int) =
        connection.controlTransfer(requestType, request, value, index, buffer, length, TIMEOUT)

    fun close() = connection.close()

    /** Sends the buffer's remaining bytes. */
    fun bulkOutTransfer(buffer: ByteBuffer) = bulkTransfer(outEndpoint, buffer)

    /** Fills the buffer's remaining bytes. */
    fun bulkInTransfer(buffer: ByteBuffer) = bulkTransfer(inEndpoint, buffer)

    // Goes on while a transfer moves less than asked.
    private fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteBuffer) {
        while (buffer.hasRemaining()) {
            val chunk = ByteArray(buffer.remaining())
            if (endpoint === outEndpoint) buffer.duplicate().get(chunk)
            val moved = connection.bulkTransfer(endpoint, chunk, chunk.size, TIMEOUT)
            if (moved <= 0) throw IOException("Bulk transfer failed")
            if (endpoint === outEndpoint) buffer.position(buffer.position() + moved) else buffer.put(chunk, 0, moved)
        }
    }

    companion object {
        private const val TIMEOUT = 5000

        @JvmStatic
        fun createUsbCommunication(
            usbManager: UsbManager,
            usbDevice: UsbDevice,
            usbInterface: UsbInterface,
            outEndpoint: UsbEndpoint,
            inEndpoint: UsbEndpoint,
        ): UsbCommunication {
            val connection = usbManager.openDevice(usbDevice) ?: throw IOException("Could not open the device")
            if (!connection.claimInterface(usbInterface, true)) throw IOException("Could not claim the interface")
            return UsbCommunication(connection, outEndpoint, inEndpoint)
        }
    }
}
