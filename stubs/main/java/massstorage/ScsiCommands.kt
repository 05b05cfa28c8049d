/*
 * Stand-in for the USB mass-storage library that no registry here serves (see README):
 * SCSI commands wrapped for bulk-only transport.
 */
package massstorage

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A command block wrapper: [dataLength] bytes follow, device to host when [dataIn]. */
open class CommandBlockWrapper(
    val dataLength: Int,
    val dataIn: Boolean,
    private val lun: Byte,
    private val command: ByteArray,
) {
    fun serialize(tag: Int): ByteBuffer =
        ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(0x43425355).putInt(tag).putInt(dataLength)
            put(if (dataIn) 0x80.toByte() else 0).put(lun).put(command.size.toByte()).put(command)
            clear()
        }
}

/** READ CAPACITY(10): 8 bytes back, the last block's address and the block length. */
class ScsiReadCapacity(lun: Byte) : CommandBlockWrapper(8, true, lun, ByteArray(10).also { it[0] = 0x25 })

/** WRITE(10) of [blocks] blocks of [blockSize] bytes from block [blockIndex] on. */
class ScsiWrite10(lun: Byte, blockIndex: Long, blocks: Int, blockSize: Int) : CommandBlockWrapper(
    blocks * blockSize, false, lun,
    ByteBuffer.allocate(10).put(0x2A).put(0).putInt(blockIndex.toInt()).put(0).putShort(blocks.toShort()).array(),
)
