/*
 * Tracks attached USB devices for an Android screen and exposes them as LiveData, along with the
 * selected device, the chosen file details and a busy flag. Broadcast receivers registered in init
 * add a session on attach, drop it on detach, and on a permission result either mark a session
 * loaded or set up its block device on the IO dispatcher. Derived LiveData such as canWrite and
 * canChangeDevice recompute whenever one of their sources changes. startWrite and write pass the
 * file and session to a coroutine body run on the IO dispatcher, and onCleared unregisters the
 * receivers collected in receivers.
 */
package app.usb

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Backing list for deviceList, which holds this same list object, so adding or removing here
     * changes its content but observers are notified only when deviceList is reassigned.
     */
    val devices = mutableListOf<DeviceSession>()

    val details = MutableLiveData<FileInfo?>(null)

    @JvmField
    val deviceList = MutableLiveData<List<DeviceSession>>(devices)
    @JvmField
    val selectedDevice = MutableLiveData<DeviceSession?>(null)

    /**
     * Maps to null while nothing is selected.
     */
    val selectedSize: LiveData<Long?> = selectedDevice.map { it?.capacityBytes }
    val selectedState = selectedDevice.map { it?.state }

    @JvmField
    val message = MutableLiveData<String?>(null)

    @JvmField
    val busy = MutableLiveData(false)
    /**
     * True if we can write a file
     */
    val canWrite =
        MediatorLiveData<Boolean>().also { ld ->
            val update = {
                ld.postValue(
                    details.value != null &&
                        selectedDevice.value?.state == LoadState.LOADED &&
                        busy.value == false
                )
            }
            // update is also called once below so the value is set before any source fires;
            // postValue delivers it later on the main thread.
            ld.addSource(busy) { update() }
            ld.addSource(selectedDevice) { update() }
            ld.addSource(details) { update() }
            update()
        }

    val notBusy = busy.map { it == false }

    /**
     * True when not busy and a device other than the selected one is available
     */
    val canChangeDevice =
        MediatorLiveData<Boolean>().also { ld ->
            val update = {
                ld.postValue(
                    busy.value == false && deviceList.value.let { deviceList ->
                        deviceList?.size?.let { size ->
                            size > 1 || size == 1 && selectedDevice.value == null
                        } ?: false
                    }
                )
            }
            // Example: with two devices and one selected the result is true; with one device and
            // nothing selected it is true; with one selected device, or an empty list, it is
            // false.
            ld.addSource(deviceList) { update() }
            ld.addSource(busy) { update() }
            ld.addSource(selectedDevice) { update() }
            update()
        }

    @JvmField
    val totals = MutableLiveData(WriteProgress(0, 0L))

    /**
     * Writes [fileInfo] to the device [session] in the background.
     */
    fun write(
        fileInfo: FileInfo,
        session: DeviceSession,
    ) {
        viewModelScope.launch {
            // Returns without writing while busy is true or the session has not finished loading;
            // these checks run on the main thread of viewModelScope.
            if (busy.value == true) return@launch
            if (session.state != LoadState.LOADED) return@launch

            // The write itself runs off the main thread.
            withContext(Dispatchers.IO) {
                writeFile(fileInfo, session)
            }
        }
    }

    /**
     * Writes the chosen image to the selected device, when both are there.
     */
    fun startWrite() {
        val fileInfo = details.value ?: return
        selectedDevice.value?.let { session -> write(fileInfo, session) }
    }

    // The coroutine classes hold the bodies of these two blocks.
    @Suppress("UNCHECKED_CAST")
    private suspend fun CoroutineScope.writeFile(fileInfo: FileInfo, session: DeviceSession) =
        (FileWriteCoroutine(this@UsbViewModel, fileInfo, session, null) as suspend CoroutineScope.() -> Unit)()

    /**
     * Runs the InitBlockDeviceCoroutine body in the caller's scope; the caller switches to the IO
     * dispatcher before calling it.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun CoroutineScope.initBlockDevice(session: DeviceSession) =
        (InitBlockDeviceCoroutine(session, null) as suspend CoroutineScope.() -> Unit)()

    // Registered on the application context, so they are unregistered when the view model goes.
    private val receivers = mutableListOf<BroadcastReceiver>()

    override fun onCleared() {
        // Unregisters on the same application context the receivers were registered on in init.
        receivers.forEach { getApplication<Application>().applicationContext.unregisterReceiver(it) }
    }

    init {
        val context = application.applicationContext

        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                if (device != null) {
                    // The list object stays the same, so deviceList is reassigned to itself to
                    // notify observers.
                    devices.add(DeviceSession(usbManager, device))
                    deviceList.value = deviceList.value
                }
            }
        }.also(receivers::add), IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED))

        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                if (device != null) {
                    // Sessions are matched by UsbDevice equality; if the device was never tracked,
                    // idx is -1, nothing is removed, and the list is still re-emitted.
                    val idx = devices.indexOfFirst { it.usbDevice == device }
                    if (idx != -1) {
                        // Clear the selection, the user has to pick a device again.
                        selectedDevice.value = null
                        devices.removeAt(idx)
                    }
                    deviceList.value = deviceList.value
                }
            }
        }.also(receivers::add), IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))

        registerNotExportedReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                // Locks on the receiver object itself.
                synchronized(this) {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        device?.let { device ->
                            deviceList.value?.forEach { session ->
                                if (session.usbDevice == device) {
                                    // One coroutine is launched for each session whose device
                                    // matches the granted one.
                                    viewModelScope.launch {
                                        // Reassigning the selected session to itself re-notifies
                                        // selectedState and canWrite, so observers see the state
                                        // before and, at the second check, after loading.
                                        if (session == selectedDevice.value) {
                                            selectedDevice.value = session
                                        }
                                        // A session that already has a block device is marked
                                        // loaded without being set up again.
                                        session.blockDevice?.let { session.state = LoadState.LOADED }
                                        ?: run {
                                            session.state = LoadState.LOADING
                                            withContext(Dispatchers.IO) {
                                                initBlockDevice(session)
                                            }
                                        }
                                        if (session == selectedDevice.value) {
                                            selectedDevice.value = session
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        device?.let { device ->
                            deviceList.value?.forEach { session ->
                                if (session.usbDevice == device) {
                                    // When permission is denied, matching sessions go back to
                                    // NOT_LOADED and the selection is cleared even if a different
                                    // device was selected.
                                    session.setState(LoadState.NOT_LOADED)
                                }
                            }
                        }
                        selectedDevice.value = null
                    }
                }
            }
        }.also(receivers::add), IntentFilter("info.example.ecriso.USB_PERMISSION"))

        // Adds sessions for devices already attached when the view model is created, since the
        // attach receiver only sees later arrivals.
        usbManager.deviceList.forEach { (_, device) ->
            devices.add(DeviceSession(usbManager, device))
        }
        deviceList.postValue(deviceList.value)
    }

    private fun registerNotExportedReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
    ) {
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending this
        // broadcast; older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}
