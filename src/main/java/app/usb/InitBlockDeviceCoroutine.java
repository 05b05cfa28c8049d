package app.usb;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import d.u.b.l;
import d.u.b.p;
import d.u.c.v;
import d.y.e$a;
import d.y.s;

import f.a.t;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Coroutine body: opens a block device for each logical unit of every mass storage interface and
 * records its capacity.
 */
@d.s.j.a.e(c = "info.talveto.ecriso.EcrisoDevice$initBlockDevice$2", f = "EcrisoDevice.kt", l = {}, m = "invokeSuspend")
public final class InitBlockDeviceCoroutine extends d.s.j.a.h_2 implements p<t, d.s.d_2<? super d.p>, Object> {
	public final DeviceSession session;

	public InitBlockDeviceCoroutine(DeviceSession session, d.s.d_2 continuation) {
		super(2, continuation);
		this.session = session;
	}

	@Override
	public final d.s.d_2<d.p> a(Object value, d.s.d_2<?> completion) {
		return (d.s.d_2<d.p>) (d.s.d_2) new InitBlockDeviceCoroutine(this.session, completion);
	}

	@Override
	public final Object f(t scope, d.s.d_2<? super d.p> completion) {
		return ((InitBlockDeviceCoroutine) a(scope, completion)).g(d.p.a);
	}

	@Override
	public final Object g(Object obj) {
		h.c.a.a.a.n3(obj);
		try {
			// Maps each interface index to its UsbInterface and keeps only those MassStorageFilter
			// accepts.
			d.y.e massStorageInterfaces = (d.y.e) s.a(s.d(d.r.g_2.d(d.x.d_2.a(0, this.session.usbDevice.getInterfaceCount())), new InterfaceLookup()), MassStorageFilter.INSTANCE);
			e$a interfaceIterator = new e$a(massStorageInterfaces);
			while (interfaceIterator.hasNext()) {
				UsbInterface usbInterface = (UsbInterface) interfaceIterator.next();
				d.x.a endpointRange = d.x.d_2.a(0, usbInterface.getEndpointCount());
				ArrayList endpoints = new ArrayList(h.c.a.a.a.D(endpointRange, 10));
				Iterator endpointIterator = endpointRange.iterator();
				while (((d.x.b) endpointIterator).g) {
					endpoints.add(usbInterface.getEndpoint(((d.r.t) endpointIterator).c()));
				}
				// keep only bulk endpoints
				ArrayList bulkEndpoints = new ArrayList();
				for (Object item : endpoints) {
					UsbEndpoint endpoint = (UsbEndpoint) item;
					// Type 2 is a bulk endpoint; direction 0 below is host-to-device (OUT).
					if (endpoint.getType() == 2) {
						bulkEndpoints.add(item);
					}
				}
				ArrayList outEndpoints = new ArrayList();
				ArrayList inEndpoints = new ArrayList();
				for (Object item : bulkEndpoints) {
					UsbEndpoint endpoint = (UsbEndpoint) item;
					if (endpoint.getDirection() == 0) {
						outEndpoints.add(item);
					} else {
						inEndpoints.add(item);
					}
				}
				// Interfaces without exactly one bulk OUT and one bulk IN endpoint are skipped,
				// leaving the state unchanged.
				if (outEndpoints.size() == 1 && inEndpoints.size() == 1) {
					h.b.a.a.c.c_2 communication = h.b.a.a.c.e.a(this.session.usbManager, this.session.usbDevice, usbInterface, (UsbEndpoint) outEndpoints.get(0), (UsbEndpoint) inEndpoints.get(0));
					// class-specific request for the highest logical unit number
					byte[] maxLun = new byte[1];
					// Request type 0xA1 (IN, class, interface) with request 0xFE is Get Max LUN in
					// bulk-only transport; the index is the interface id and one byte comes back.
					communication.m(161, 254, 0, usbInterface.getId(), maxLun, 1);
					Iterator lunIterator = new d.x.c_2(0, maxLun[0]).iterator();
					while (((d.x.b) lunIterator).g) {
						byte lun = (byte) ((d.r.t) lunIterator).c();
						h.b.a.a.b.a blockDevice = new h.b.a.a.b.b.a(communication, lun);
						blockDevice.init();
						ByteBuffer inBuffer = ByteBuffer.allocate(36);
						Object[] commandArgs = {new h.b.a.a.b.b.c.f_2((byte) 0), inBuffer};
						// transferCommand is looked up and invoked through reflection
						ArrayList functions = (ArrayList) h.c.a.a.a.G0(d.u.c.t.a(h.b.a.a.b.b.a.class));
						Iterator functionIterator = functions.iterator();
						Object found;
						while (true) {
							if (!functionIterator.hasNext()) {
								found = null;
								break;
							}
							found = functionIterator.next();
							if (d.u.c.j.a(((d.a.f_2) found).d(), "transferCommand")) {
								break;
							}
						}
						d.a.b transferCommand = (d.a.f_2) found;
						if (transferCommand != null) {
							h.c.a.a.a.Z2(transferCommand, true);
							// The receiver goes first, followed by the spread command arguments.
							v spread = new v(2);
							spread.a_4.add(blockDevice);
							spread.a(commandArgs);
							Object[] array = new Object[spread.b()];
							transferCommand.e(spread.a_4.toArray(array));
						}
						((Buffer) inBuffer).clear();
						inBuffer.order(ByteOrder.BIG_ENDIAN);
						// If no transferCommand was found the buffer stays zeroed, giving capacity
						// 0 while the state still becomes LOADED.
						long blockSize = (long) inBuffer.getInt();
						// The long cast before multiplying avoids int overflow, e.g. 4096 ×
						// 2,000,000 = 8,192,000,000.
						this.session.capacityBytes = Long.valueOf((long) inBuffer.getInt() * blockSize);
						// Each logical unit overwrites these fields, so the last one initialized
						// wins.
						this.session.blockDevice = blockDevice;
						this.session.setState(LoadState.LOADED);
					}
				}
			}
		} catch (Exception e) {
			// Any exception marks the session FAILED; the message is discarded.
			e.getMessage();
			this.session.setState(LoadState.FAILED);
		}
		return d.p.a;
	}

	// Maps an interface index to the device's UsbInterface.
	private final class InterfaceLookup extends d.u.c.k implements l<Integer, UsbInterface> {
		public InterfaceLookup() {
			super(1);
		}

		@Override
		public Object h(Object obj) {
			int intValue = ((Number) obj).intValue();
			return InitBlockDeviceCoroutine.this.session.usbDevice.getInterface(intValue);
		}
	}
}
