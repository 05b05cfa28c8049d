/*
 * Handles a tap on a device row: it publishes the tapped device as the view model's selected
 * device, then navigates up from the list. postValue delivers the value later on the main thread,
 * so navigation does not wait for it.
 */
package app.usb;

import android.view.View;

import androidx.navigation.NavController;

import java.util.List;

/**
 * click listener for devices in the RecyclerView
 */
public final class DeviceClickListener implements View.OnClickListener {
	public final DeviceListAdapter adapter;
	public final List<DeviceSession> devices;
	public final int position;
	public final DeviceListAdapter.DeviceViewHolder holder;

	public DeviceClickListener(DeviceListAdapter adapter, List<DeviceSession> devices, int position, DeviceListAdapter.DeviceViewHolder holder) {
		this.adapter = adapter;
		this.devices = devices;
		this.position = position;
		this.holder = holder;
	}

	@Override
	public final void onClick(View view) {
		// The list and position are the ones captured when the row was bound. A list replaced
		// after binding is still indexed here until the row is bound again.
		adapter.viewModel.selectedDevice.postValue(devices.get(position));
		NavController navController = androidx.navigation.Navigation.findNavController(holder.itemView);
		navController.navigateUp();
	}
}
