package info.talveto.ecriso

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.Message
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.handler.createHandler
import app.usb.LoadState
import app.usb.UsbViewModel
import kotlin.reflect.jvm.internal.impl.descriptors.ReceiverParameterDescriptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import picker.PickerProvider
import start.idleUntil
import unnamed.ValueProvider
import usbstick.UsbStick
import java.io.File
import java.lang.reflect.Proxy
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usbManager = app.getSystemService(UsbManager::class.java)
    private lateinit var activity: MainActivity
    private val model get() = ViewModelProvider(activity)[UsbViewModel::class.java]
    private val selected get() = model.selectedDevice.value

    /**
     * A one-digit n gives names like /dev/bus/usb/001/002 for stick(2), which is the label
     * expected when the product is null. The default 64 blocks hold 64 × 512 = 32768 bytes.
     */
    private fun stick(n: Int, product: String? = "Disk $n", manufacturer: String? = "Maker $n", blocks: Int = 64) =
        UsbStick("/dev/bus/usb/001/00$n", product, manufacturer, blocks)

    /**
     * The true argument registers each stick as already permitted; the app's own permission
     * request is answered by the stick's grant flag.
     */
    private fun plugIn(vararg sticks: UsbStick) = sticks.forEach { shadowOf(usbManager).addOrUpdateUsbDevice(it.device, true) }

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun size(bytes: Long) = Formatter.formatShortFileSize(activity, bytes)
    /**
     * Idles after sending so that the receivers, and the LiveData updates they cause, have run
     * before the next assertion.
     */
    private fun broadcast(action: String, stick: UsbStick) {
        app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, stick.device))
        idle()
    }

    /**
     * The click must come first, because answer() replies to the last activity started for a
     * result, which is the picker this click launched. A null file cancels the pick.
     */
    private fun pick(button: Int, file: File?) {
        view<Button>(button).performClick()
        PickerProvider.answer(activity, file)
        idle()
    }

    /**
     * Random bytes, so the write test's readback cannot match the stick's zero-filled blocks by
     * chance.
     */
    private fun image(bytes: Int) = File.createTempFile("image", ".img").apply { writeBytes(Random.nextBytes(bytes)) }
    private fun snackbar() = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun startShowsTheMainScreen() {
        start()
        assertEquals(View.VISIBLE, view<View>(R.id.selectImage).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.selectDevice).visibility)
        assertFalse(view<Button>(R.id.writeButton).isEnabled)
        assertEquals(View.GONE, view<View>(R.id.writeProgress).visibility)
        assertEquals(View.GONE, view<View>(R.id.writeProgressText).visibility)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
    }

    /**
     * The second click, made while About is already shown, must not push another About; otherwise
     * the single popBackStack would not land on MainFragment.
     */
    @Test
    fun aboutOpensOnce() {
        start()
        val navController = activity.findNavController(R.id.nav_host_fragment)
        shadowOf(activity).clickMenuItem(R.id.action_about)
        idle()
        assertEquals(R.id.About, navController.currentDestination!!.id)
        shadowOf(activity).clickMenuItem(R.id.action_about)
        idle()
        navController.popBackStack()
        assertEquals(R.id.MainFragment, navController.currentDestination!!.id)
    }

    /**
     * One stick at start is selected on its own, and attaching two more keeps that choice.
     * Detaching the selected one clears the selection even though two remain. Detaching a second
     * leaves one, which is then selected.
     */
    @Test
    fun attachedSticksAreListedAndALoneOneSelected() {
        val (first, second, third) = listOf(stick(1), stick(2), stick(3))
        plugIn(first)
        start()
        assertEquals(listOf(first.device), model.deviceList.value!!.map { it.usbDevice })
        assertEquals(first.device, selected!!.usbDevice)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, second)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, third)
        assertEquals(3, model.deviceList.value!!.size)
        assertEquals(first.device, selected!!.usbDevice)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, first)
        assertEquals(listOf(second.device, third.device), model.deviceList.value!!.map { it.usbDevice })
        assertNull(selected)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, second)
        assertEquals(third.device, selected!!.usbDevice)
    }

    /**
     * Stick 2 has no product, so its row shows the device name; stick 1 has no manufacturer, so
     * that field is empty. After a tap, MainFragment shows the manufacturer, then the product.
     */
    @Test
    fun choosingAStickShowsItsNames() {
        plugIn(stick(1, manufacturer = null), stick(2, product = null), stick(3))
        start()
        assertTrue(view<Button>(R.id.selectDevice).isEnabled)
        view<Button>(R.id.selectDevice).performClick()
        idle()
        val list = view<RecyclerView>(R.id.devicesList)
        val rows = (0 until list.childCount).associate { i ->
            val row = list.getChildAt(i)
            row.findViewById<TextView>(R.id.itemProductName).text.toString() to row
        }
        assertEquals(setOf("Disk 1", "/dev/bus/usb/001/002", "Disk 3"), rows.keys)
        assertEquals("", rows.getValue("Disk 1").findViewById<TextView>(R.id.itemManufacturerName).text.toString())
        rows.getValue("Disk 3").performClick()
        idle()
        assertEquals(R.id.MainFragment, activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("Maker 3 Disk 3", text(R.id.deviceName))
        assertTrue(view<Button>(R.id.changeDevice).isEnabled)
    }

    /**
     * Setting selectedDevice directly skips the list screen. Stick 1 holds 2048 × 512 = 1048576
     * bytes, and while it opens the size is INVISIBLE rather than gone. A denied stick clears the
     * selection and stays NOT_LOADED; a failing one ends FAILED with an empty size.
     */
    @Test
    fun openingAStickShowsItsSizeOrClearsOnDenial() {
        val (loaded, denied, failing) = listOf(stick(1, blocks = 2048), stick(2), stick(3))
        denied.grant = false
        failing.failing = true
        plugIn(loaded, denied, failing)
        start()
        val sessions = model.deviceList.value!!.associateBy { it.usbDevice }
        model.selectedDevice.value = sessions[loaded.device]
        assertEquals(View.VISIBLE, view<View>(R.id.deviceLoading).visibility)
        assertEquals(View.INVISIBLE, view<View>(R.id.deviceSize).visibility)
        idleUntil { view<View>(R.id.deviceSize).visibility == View.VISIBLE }
        assertEquals(LoadState.LOADED, selected!!.state)
        assertEquals(2048 * 512L, selected!!.capacityBytes)
        assertEquals(size(2048 * 512L), text(R.id.deviceSize))

        model.selectedDevice.value = sessions[denied.device]
        idle()
        assertNull(selected)
        assertEquals(LoadState.NOT_LOADED, sessions.getValue(denied.device).state)
        assertEquals(View.VISIBLE, view<View>(R.id.selectDevice).visibility)

        model.selectedDevice.value = sessions[failing.device]
        idleUntil { selected?.state == LoadState.FAILED && view<View>(R.id.deviceLoading).visibility == View.INVISIBLE }
        assertEquals("", text(R.id.deviceSize))
    }

    @Test
    fun choosingAnImageShowsItsNameAndSize() {
        start()
        val first = image(3000)
        pick(R.id.selectImage, first)
        assertEquals(first.name, text(R.id.imageName))
        assertEquals(size(3000), text(R.id.imageSize))
        val second = image(70000)
        pick(R.id.changeImage, second)
        assertEquals(second.name, text(R.id.imageName))
        pick(R.id.changeImage, null)
        assertEquals(second.name, text(R.id.imageName))
        assertFalse(view<Button>(R.id.writeButton).isEnabled)

        pick(R.id.changeImage, File("/no/such/image.img"))
        assertEquals("Content query failed", snackbar())
        assertNull(model.message.value)
        assertNull(model.details.value)
        assertEquals(View.VISIBLE, view<View>(R.id.selectImage).visibility)
    }

    /**
     * The image is 524288 + 700 = 524988 bytes. The last 700 bytes need two more blocks, so 1026
     * blocks (525312 bytes) are written, and the 324 bytes past the image must read as zeros. The
     * progress text pairs that padded count with the image size.
     */
    @Test
    fun writingPutsTheImageOnTheStick() {
        val stick = stick(1, blocks = 4096)
        plugIn(stick)
        start()
        idleUntil { selected?.state == LoadState.LOADED }
        val bytes = 1024 * 512 + 700
        val image = image(bytes)
        pick(R.id.selectImage, image)
        assertTrue(view<Button>(R.id.writeButton).isEnabled)
        view<Button>(R.id.writeButton).performClick()
        // Requires bytes moved as well as busy cleared, so the wait ends only after a write has
        // run.
        idleUntil { model.busy.value == false && model.totals.value!!.bytesWritten > 0 }
        val written = 1026 * 512L
        assertArrayEquals(image.readBytes() + ByteArray(written.toInt() - bytes), stick.data.copyOf(written.toInt()))
        assertEquals(String.format(activity.getString(R.string.progress_text), size(written), size(bytes.toLong())), text(R.id.writeProgressText))
        assertEquals(100, view<ProgressBar>(R.id.writeProgress).progress)
        assertEquals(View.VISIBLE, view<View>(R.id.writeButton).visibility)

        stick.failing = true
        view<Button>(R.id.writeButton).performClick()
        // Each command now ends with a failed status, and the awaited text is the IOException that
        // ScsiBlockDevice throws on one. totals still hold the first write's count, so this wait
        // keys on the snackbar instead.
        idleUntil { snackbar() == "SCSI command failed" && model.busy.value == false }
        assertNull(model.message.value)
    }

    /**
     * For both flags, the handler runs on the given looper and marks sent messages asynchronous
     * exactly when asked. The proxy implements ReceiverParameterDescriptor with every call
     * returning null, and ValueProvider must give back that same object for index 0 and for index
     * 1.
     */
    @Test
    fun libraryCalls() {
        val looper = Looper.getMainLooper()
        for (async in listOf(true, false)) {
            val handler = createHandler(looper, async)
            val message = Message.obtain()
            handler.sendMessage(message)
            assertSame(looper, handler.looper)
            assertEquals(async, message.isAsynchronous)
        }
        val target = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReceiverParameterDescriptor::class.java)) { _, _, _ -> null }
        assertSame(target, ValueProvider(0, target).invoke())
        assertSame(target, ValueProvider(1, target).invoke())
    }
}
