/*
 * Builds the main screen for writing a chosen file to a chosen device. The user picks a file
 * through the activity's launcher, picks a device on a separate navigation destination, and starts
 * the write here. Click handlers only call into the view model or navigate. Every visibility,
 * enabled flag, label and progress value is set inside LiveData observers tied to the view
 * lifecycle, so the shared UsbViewModel decides what the screen shows. Because that view model is
 * scoped to the activity, anything set on the device-selection screen is already present when this
 * view is rebuilt.
 */
package info.talveto.ecriso

import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.NavHostFragment
import app.usb.LoadState
import app.usb.UsbViewModel
import app.usb.WriteProgress
import com.google.android.material.snackbar.Snackbar
import kotlin.math.max

class MainFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val owner = this@MainFragment
        // Throws if this fragment is hosted by any other activity.
        val activity = this.activity as MainActivity
        // The delegate resolves the activity-scoped instance on first access, so this fragment and
        // SelectDeviceFragment work on the same view model.
        val usbViewModel by activityViewModels<UsbViewModel>()
        val writeButton = view.findViewById<Button>(R.id.writeButton)
        val selectImage = view.findViewById<Button>(R.id.selectImage)
        val changeImage = view.findViewById<Button>(R.id.changeImage)
        val selectDevice = view.findViewById<Button>(R.id.selectDevice)
        val changeDevice = view.findViewById<Button>(R.id.changeDevice)
        val writeProgressText = view.findViewById<TextView>(R.id.writeProgressText)
        val writeProgress = view.findViewById<ProgressBar>(R.id.writeProgress)
        fun addClickListener(button: Button) = button.setOnClickListener {
            activity.launcher.launch("*/*")
        }
        addClickListener(selectImage)
        addClickListener(changeImage)
        writeButton.setOnClickListener {
            usbViewModel.startWrite()
        }
        selectDevice.setOnClickListener {
            // Both device buttons go to the same destination, which lists devices from the shared
            // view model.
            NavHostFragment.findNavController(owner)
                .navigate(R.id.select_device)
        }
        changeDevice.setOnClickListener {
            NavHostFragment.findNavController(owner)
                .navigate(R.id.select_device)
        }
        // Null details mean no image is chosen, so only the select button shows. Otherwise the
        // withImage group shows the name and a short human-readable size.
        usbViewModel.details.observe(owner.viewLifecycleOwner) { fileInfo ->
            val selectImage = view.findViewById<Button>(R.id.selectImage)
            val withImage = view.findViewById<Group>(R.id.withImage)
            val imageName = view.findViewById<TextView>(R.id.imageName)
            val imageSize = view.findViewById<TextView>(R.id.imageSize)
            if (fileInfo == null) {
                selectImage.visibility = View.VISIBLE
                withImage.visibility = View.GONE
            } else {
                selectImage.visibility = View.GONE
                withImage.visibility = View.VISIBLE
                imageName.text = fileInfo.displayName
                imageSize.text = Formatter.formatShortFileSize(context, fileInfo.size)
            }
        }
        // This uses the same select-or-details toggle for the device. The label fills the
        // device_name format string with the manufacturer first and the product name second.
        usbViewModel.selectedDevice.observe(owner.viewLifecycleOwner) { deviceSession ->
            val selectDevice = view.findViewById<Button>(R.id.selectDevice)
            val withDevice = view.findViewById<Group>(R.id.withDevice)
            val deviceName = view.findViewById<TextView>(R.id.deviceName)
            if (deviceSession == null) {
                selectDevice.visibility = View.VISIBLE
                withDevice.visibility = View.GONE
            } else {
                selectDevice.visibility = View.GONE
                withDevice.visibility = View.VISIBLE
                deviceName.text = String.format(
                    getString(R.string.device_name),
                    deviceSession.manufacturerName,
                    deviceSession.productName
                )
            }
        }
        usbViewModel.canWrite.observe(owner.viewLifecycleOwner) {
            // Casting to a non-null Boolean requires canWrite to hold a value whenever it emits; a
            // null emission would throw here.
            val canWrite = it as Boolean
            writeButton.isEnabled = canWrite
        }
        // The image buttons follow notBusy, while the device buttons below follow canChangeDevice.
        usbViewModel.notBusy.observe(owner.viewLifecycleOwner) {
            val canChangeImage = it as Boolean
            fun setEnabled(button: Button) {
                button.isEnabled = canChangeImage
            }
            setEnabled(selectImage)
            setEnabled(changeImage)
        }
        usbViewModel.canChangeDevice.observe(owner.viewLifecycleOwner) {
            val canChangeDevice = it as Boolean
            fun setEnabled(button: Button) {
                button.isEnabled = canChangeDevice
            }
            setEnabled(selectDevice)
            setEnabled(changeDevice)
        }
        // While busy, the progress text and bar replace the write button. When idle, the button
        // returns and both progress views are removed from the layout.
        usbViewModel.busy.observe(owner.viewLifecycleOwner) {
            val isWriting = it as Boolean
            writeProgressText.visibility = if (isWriting) View.VISIBLE else View.GONE
            writeProgress.visibility = if (isWriting) View.VISIBLE else View.GONE
            writeButton.visibility = if (isWriting) View.GONE else View.VISIBLE
        }
        usbViewModel.totals.observe(owner.viewLifecycleOwner) {
            val totals = it as WriteProgress
            val bytesWrittenText =
                Formatter.formatShortFileSize(owner.context, totals.bytesWritten)
            val totalBytesText = Formatter.formatShortFileSize(owner.context, totals.totalBytes)
            val rawProgressText = getString(R.string.progress_text)
            writeProgressText.text =
                String.format(rawProgressText, bytesWrittenText, totalBytesText)
            // The percentage is computed in Long math before narrowing. For example, 300,000,000
            // of 1,200,000,000 bytes gives 100*300000000/1200000000 = 25. Taking the max with 1
            // avoids dividing by zero while the total is still 0, which yields 0.
            writeProgress.progress =
                (100 * totals.bytesWritten / max(totals.totalBytes, 1L)).toInt()
        }
        // Messages are one-shot: after the snackbar is shown, the value is reset to null. That
        // reset re-triggers this observer, which the null check skips, so the same text is not
        // shown again when the observer re-attaches.
        usbViewModel.message.observe(owner.viewLifecycleOwner) {
            if (it != null) {
                Snackbar.make(view, it, Snackbar.LENGTH_LONG).setAction("Action", null).show()
                usbViewModel.message.value = null
            }
        }
        // A null size means the device size is not known, so the unknown-size string is shown.
        usbViewModel.selectedSize.observe(owner.viewLifecycleOwner) { size ->
            val deviceSize = view.findViewById<TextView>(R.id.deviceSize)
            deviceSize.text = if (size == null) {
                getString(R.string.unkown_size)
            } else {
                Formatter.formatShortFileSize(context, size)
            }
        }
        usbViewModel.selectedState.observe(owner.viewLifecycleOwner) { state ->
            val deviceLoading = view.findViewById<ProgressBar>(R.id.deviceLoading)
            val deviceSize = view.findViewById<TextView>(R.id.deviceSize)
            // Requesting access and loading show the spinner and hide the size with INVISIBLE,
            // keeping its space. Loaded swaps the two. Any other state shows an emptied size
            // label. Null hides both so they take no space.
            when (state) {
                null -> {
                    deviceLoading.visibility = View.GONE
                    deviceSize.visibility = View.GONE
                }

                LoadState.REQUESTING_ACCESS, LoadState.LOADING -> {
                    deviceLoading.visibility = View.VISIBLE
                    deviceSize.visibility = View.INVISIBLE
                }

                LoadState.LOADED -> {
                    deviceLoading.visibility = View.INVISIBLE
                    deviceSize.visibility = View.VISIBLE
                }

                else -> {
                    deviceLoading.visibility = View.INVISIBLE
                    deviceSize.visibility = View.VISIBLE
                    deviceSize.text = ""
                }
            }
        }
    }

    companion object {
        const val initialIndex = 0
    }
}
