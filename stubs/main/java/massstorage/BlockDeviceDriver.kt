/*
 * Stand-in for the USB mass-storage library that no registry here serves (see README):
 * the block device type that the app writes an image through.
 */
package massstorage

import java.nio.ByteBuffer

interface BlockDeviceDriver {
    val blockSize: Int

    fun init()

    /** Writes the buffer's remaining bytes, whole blocks, from block [blockIndex] on. */
    fun write(blockIndex: Long, buffer: ByteBuffer)
}
