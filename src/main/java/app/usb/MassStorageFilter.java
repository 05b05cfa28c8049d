package app.usb;

import android.hardware.usb.UsbInterface;

import d.u.b.l;

/**
 * selects mass storage interfaces using the SCSI transparent command set over bulk-only transport
 */
public final class MassStorageFilter extends d.u.c.k implements l<UsbInterface, Boolean> {
	public static final MassStorageFilter INSTANCE = new MassStorageFilter();

	public MassStorageFilter() {
		super(1);
	}

	@Override
	public Object h(Object obj) {
		UsbInterface usbInterface = (UsbInterface) obj;
		// Class 8 is mass storage, subclass 6 SCSI transparent, protocol 80 (0x50) bulk-only
		// transport.
		return Boolean.valueOf(usbInterface.getInterfaceClass() == 8 && usbInterface.getInterfaceSubclass() == 6 && usbInterface.getInterfaceProtocol() == 80);
	}
}
