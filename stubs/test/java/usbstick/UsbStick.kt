/*
 * Stand-in for a USB mass-storage stick (a device; see README): a UsbDevice with one SCSI
 * bulk-only interface, and behind it a device that answers Get Max LUN and the SCSI commands that
 * the storage library replacement sends, keeping its blocks in memory.
 */
package usbstick

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import java.nio.ByteBuffer
import java.nio.ByteOrder

class UsbStick(name: String, product: String?, manufacturer: String?, val blocks: Int) {
    /** The stick's blocks, for a run to read back. */
    val data = ByteArray(blocks * BLOCK_SIZE)

    /** How the system's permission dialog answers for this stick. */
    var grant = true

    /** When set, every command ends with a failed status. */
    var failing = false

    val device: UsbDevice = UsbDevice.Builder(
        name, 0x1234, 0x5678, 0, 0, 0, manufacturer, product, "1.0",
        arrayOf(UsbConfiguration(1, null, 0x80, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, null, 8, 6, 0x50).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 512, 0), UsbEndpoint(0x81, 2, 512, 0)))
            }))
        }),
        null, false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = name
    })

    private var toHost = ByteBuffer.allocate(0)
    private var tag = 0
    private var status = 0
    private var writeOffset = 0
    private var dataOutLeft = 0

    init {
        attached[name] = this
    }

    /** Get Max LUN: one logical unit. */
    fun control(requestType: Int, request: Int, buffer: ByteArray): Int =
        if (requestType == 0xA1 && request == 0xFE) 1.also { buffer[0] = 0 } else -1

    fun bulkOut(bytes: ByteArray, length: Int): Int {
        if (dataOutLeft > 0) {
            val n = minOf(length, dataOutLeft)
            if (status == 0) bytes.copyInto(data, writeOffset, 0, n)
            writeOffset += n
            dataOutLeft -= n
            if (dataOutLeft == 0) reply(ByteArray(0))
            return n
        }
        val cbw = ByteBuffer.wrap(bytes, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        if (length != 31 || cbw.getInt(0) != 0x43425355) return -1
        tag = cbw.getInt(4)
        val dataLength = cbw.getInt(8)
        val cdb = ByteBuffer.wrap(bytes, 15, 16).slice()
        status = if (failing) 1 else 0
        var answer = ByteArray(0)
        // Only READ CAPACITY(10) and WRITE(10) are served; any other command, which a real stick
        // would answer, ends with a failed status.
        when (cdb.get(0).toInt()) {
            0x25 -> answer = ByteBuffer.allocate(8).putInt(blocks - 1).putInt(BLOCK_SIZE).array()
            0x2A -> {
                writeOffset = cdb.getInt(2) * BLOCK_SIZE
                if (writeOffset + dataLength > data.size) status = 1
            }
            else -> status = 1
        }
        if (bytes[12] < 0 || dataLength == 0) reply(answer.copyOf(dataLength)) else dataOutLeft = dataLength
        return length
    }

    fun bulkIn(buffer: ByteArray, length: Int): Int {
        val n = minOf(length, toHost.remaining())
        toHost.get(buffer, 0, n)
        // With nothing queued this fails at once, where a real stick makes the host wait up to its
        // timeout.
        return if (n > 0) n else -1
    }

    // The data for the host, then the command status wrapper.
    private fun reply(answer: ByteArray) {
        // The residue is always zero here, where a real stick reports the bytes it did not move.
        toHost = ByteBuffer.allocate(answer.size + 13).order(ByteOrder.LITTLE_ENDIAN)
            .put(answer).putInt(0x53425355).putInt(tag).putInt(0).put(status.toByte())
        toHost.flip()
    }

    companion object {
        const val BLOCK_SIZE = 512

        /** Every stick made, by its device name. */
        val attached = HashMap<String, UsbStick>()
    }
}
