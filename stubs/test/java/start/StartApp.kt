/*
 * The start (see README): runs the app under Robolectric, its Android host here, with one
 * stand-in stick plugged in, prints what the main screen shows and saves it as
 * target/main-screen.png. Not part of the plain test run.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import info.talveto.ecriso.MainActivity
import info.talveto.ecriso.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import usbstick.UsbStick
import java.io.File

/** Runs the main looper until [done], while work on other threads goes on. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val stick = UsbStick("/dev/bus/usb/001/002", "Flash Disk", "Stand-in", 16384)
        val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
        shadowOf(usbManager).addOrUpdateUsbDevice(stick.device, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.deviceSize).visibility == View.VISIBLE }
        fun show(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView) println("${view.javaClass.simpleName}: ${view.text}${if (view.isEnabled) "" else " (disabled)"}")
            if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
        val root = activity.window.decorView
        show(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/main-screen.png")
    }
}
