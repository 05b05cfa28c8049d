/*
 * Predicate that InitBlockDeviceCoroutine applies to a device's interface sequence; INSTANCE is
 * the shared object passed there.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;

import kotlin.jvm.functions.Function1;

/**
 * selects mass storage interfaces using the SCSI transparent command set over bulk-only transport
 */
public final class MassStorageFilter extends kotlin.jvm.internal.Lambda<Boolean> implements Function1<UsbInterface, Boolean> {
	public static final MassStorageFilter INSTANCE = new MassStorageFilter();

	public MassStorageFilter() {
		super(1);
	}

	@Override
	public Boolean invoke(UsbInterface usbInterface) {
		// Class, subclass and protocol must all match; any other interface gives false.
		return Boolean.valueOf(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE && usbInterface.getInterfaceSubclass() == 6 && usbInterface.getInterfaceProtocol() == 80);
	}
}
