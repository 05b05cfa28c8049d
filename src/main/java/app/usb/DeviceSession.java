/*
 * Holds one attached USB device with its manager, plus the mutable load results that
 * InitBlockDeviceCoroutine fills in: the load state, the block device driver and the capacity. A
 * new session starts NOT_LOADED with no block device or capacity. FileWriteCoroutine writes
 * nothing until a block device is set.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * information about a connected device
 */
public final class DeviceSession {
	public final UsbManager usbManager;
	public final UsbDevice usbDevice;
	public LoadState state;
	public massstorage.BlockDeviceDriver blockDevice;
	public Long capacityBytes;

	public DeviceSession(UsbManager usbManager, UsbDevice usbDevice) {
		this.usbManager = usbManager;
		this.usbDevice = usbDevice;
		this.state = LoadState.NOT_LOADED;
	}

	public final void setState(LoadState loadState) {
		this.state = loadState;
	}

	public final String getProductName() {
		String str;
		// Below API 21 UsbDevice has no product name, so the device name is used there, and also
		// when the product name is null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			str = usbDevice.getProductName();
			if (str == null) {
				str = usbDevice.getDeviceName();
			}
		} else {
			str = usbDevice.getDeviceName();
		}
		return str;
	}

	public final String getManufacturerName() {
		String str;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			str = usbDevice.getManufacturerName();
			if (str == null) {
				str = "";
			}
		} else {
			str = "";
		}
		return str;
	}
}
