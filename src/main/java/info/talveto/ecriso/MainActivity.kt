/*
 * Hosts the toolbar, navigation and USB view model. PermissionObserver feeds devices into
 * selectedDevice, and the observer here moves a not-yet-loaded device to REQUESTING_ACCESS and
 * asks UsbManager for access. Files picked through launcher reach the view model via
 * UriResultCallback.
 */
package info.talveto.ecriso

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelLazy
import androidx.navigation.findNavController
import app.usb.LoadState
import app.usb.UsbViewModel

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, because result launchers must be registered before the activity is
     * started.
     */
    lateinit var launcher: ActivityResultLauncher<String>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        val viewModel: Lazy<UsbViewModel> =
            ViewModelLazy(UsbViewModel::class, ViewModelStoreProvider(this), DefaultViewModelFactory(this))
        launcher = registerForActivityResult(ActivityResultContracts.GetContent(), UriResultCallback(viewModel))
        // Reading value creates the view model here, so both observers attach during onCreate.
        viewModel.value.run {
            deviceList.observe(this@MainActivity, PermissionObserver(viewModel))
            selectedDevice.observe(this@MainActivity) { device ->
                if (device != null && device.state == LoadState.NOT_LOADED
                ) {
                    applicationContext.let { context ->
                        device.run {
                            // The state changes before the request, so the re-emitted value below
                            // fails the NOT_LOADED check and no second request is made.
                            state = LoadState.REQUESTING_ACCESS
                            val permissionIntent = PendingIntent.getBroadcast(
                                context, 0,
                                Intent("info.example.ecriso.USB_PERMISSION"), 0
                            )
                            usbManager.requestPermission(usbDevice, permissionIntent)
                        }
                        // Reassigning the same object re-notifies observers so they see the new
                        // state.
                        selectedDevice.value = device
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                findNavController(R.id.nav_host_fragment).run {
                    // Skips navigation when About is already shown, so repeated taps do not stack
                    // copies of it.
                    if (currentDestination?.id != R.id.About) {
                        navigate(R.id.show_about)
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }
}
