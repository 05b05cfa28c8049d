/*
 * Stand-in for the USB mass-storage library that no registry here serves (see README):
 * a SCSI block device of one logical unit, over bulk-only transport.
 */
package massstorage

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ScsiBlockDevice(private val communication: UsbCommunication, private val lun: Byte) : BlockDeviceDriver {
    override var blockSize = 0
        private set
    private var tag = 0

    override fun init() {
        val buffer = ByteBuffer.allocate(8)
        transferCommand(ScsiReadCapacity(lun), buffer)
        blockSize = buffer.getInt(4)
    }

    override fun write(blockIndex: Long, buffer: ByteBuffer) {
        transferCommand(ScsiWrite10(lun, blockIndex, buffer.remaining() / blockSize, blockSize), buffer)
    }

    /** Sends [command], moves its data out of or into [buffer] from its position, checks the status. */
    private fun transferCommand(command: CommandBlockWrapper, buffer: ByteBuffer) {
        communication.bulkOutTransfer(command.serialize(++tag))
        if (command.dataLength > 0) {
            val data = buffer.duplicate()
            data.limit(data.position() + command.dataLength)
            if (command.dataIn) communication.bulkInTransfer(data) else communication.bulkOutTransfer(data)
            buffer.position(data.position())
        }
        val status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
        communication.bulkInTransfer(status)
        if (status.getInt(0) != 0x53425355 || status.getInt(4) != tag || status.get(12).toInt() != 0) {
            throw IOException("SCSI command failed")
        }
    }
}
