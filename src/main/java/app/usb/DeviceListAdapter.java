/*
 * Shows the view model's current device list as rows of product and manufacturer name, reading the
 * LiveData value on every call instead of keeping a copy. Each bound row gets a
 * DeviceClickListener holding this adapter, that list and the row position, which is how a tap
 * reaches the view model's selection.
 */
package app.usb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.talveto.ecriso.R;

import java.util.List;

/**
 * adapter for displaying USB devices in a RecyclerView
 */
public final class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
	public final UsbViewModel viewModel;

	public DeviceListAdapter(UsbViewModel model) {
		super();
		this.viewModel = model;
	}

	// view holder for RecyclerView
	public static final class DeviceViewHolder extends RecyclerView.ViewHolder {
		// text fields in view
		public final TextView productName;
		public final TextView manufacturerName;

		public DeviceViewHolder(View view) {
			super(view);
			this.productName = view.findViewById(R.id.itemProductName);
			this.manufacturerName = view.findViewById(R.id.itemManufacturerName);
		}
	}

	@Override
	public int getItemCount() {
		// A null list value counts as empty and gives zero rows.
		List<DeviceSession> deviceList = viewModel.deviceList.getValue();
		return deviceList != null ? deviceList.size() : 0;
	}

	@Override
	public void onBindViewHolder(DeviceViewHolder viewHolder, int position) {
		List<DeviceSession> deviceList = viewModel.deviceList.getValue();
		// With no list, both texts are cleared and this branch attaches no click listener.
		if (deviceList == null) {
			viewHolder.productName.setText("");
			viewHolder.manufacturerName.setText("");
		} else {
			DeviceSession session = deviceList.get(position);
			viewHolder.productName.setText(session.getProductName());
			viewHolder.manufacturerName.setText(session.getManufacturerName());
			viewHolder.itemView.setOnClickListener(new DeviceClickListener(this, deviceList, position, viewHolder));
		}
	}

	@Override
	public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Passing false uses the parent only for layout parameters, because RecyclerView adds the
		// row view itself.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_item, viewGroup, false);
		return new DeviceViewHolder(view);
	}
}
