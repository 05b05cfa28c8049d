/*
 * Shows the devices from the shared activity-scoped UsbViewModel as a vertical list. The adapter
 * is given the view model itself. Each change to deviceList only triggers a full refresh, without
 * using the emitted value.
 */
package info.talveto.ecriso

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.usb.DeviceListAdapter
import app.usb.UsbViewModel

class SelectDeviceFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val owner = this@SelectDeviceFragment
        val usbViewModel by activityViewModels<UsbViewModel>()
        val devicesList = view.findViewById<RecyclerView>(R.id.devicesList)
        val myAdapter = DeviceListAdapter(usbViewModel)
        devicesList.adapter = myAdapter
        devicesList.layoutManager = LinearLayoutManager(context)
        usbViewModel.deviceList.observe(owner.viewLifecycleOwner) {
            // A full refresh rebinds every row on each emission instead of animating per-item
            // changes.
            myAdapter.notifyDataSetChanged()
        }
    }
}
