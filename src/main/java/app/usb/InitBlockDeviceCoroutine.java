/*
 * Probes the session's USB device for mass storage interfaces and turns each logical unit found
 * into a SCSI block device, recording capacity, driver and LOADED on the shared DeviceSession.
 * Interfaces come lazily from index lookup filtered by MassStorageFilter. An interface is used
 * only when it has exactly one bulk OUT and one bulk IN endpoint. Each logical unit is initialised
 * and queried with READ CAPACITY, so when several units or interfaces qualify, the last one
 * processed is the one left on the session. Any exception ends probing and marks the session
 * FAILED.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.SpreadBuilder;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;
import massstorage.BlockDeviceDriver;

import kotlinx.coroutines.CoroutineScope;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "info.talveto.ecriso.EcrisoDevice$initBlockDevice$2", f = "EcrisoDevice.kt", l = {}, m = "invokeSuspend")
public final class InitBlockDeviceCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
	public final DeviceSession session;

	public InitBlockDeviceCoroutine(DeviceSession session, Continuation continuation) {
		super(2, continuation);
		this.session = session;
	}

	@Override
	public final Continuation<Unit> create(Object value, Continuation<?> completion) {
		return (Continuation<Unit>) (Continuation) new InitBlockDeviceCoroutine(this.session, completion);
	}

	@Override
	public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
		return ((InitBlockDeviceCoroutine) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		kotlin.ResultKt.throwOnFailure(obj);
		massstorage.UsbCommunication communication = null;
		try {
			// The sequence is lazy: InterfaceLookup and MassStorageFilter run for each index only
			// as the iterator below advances.
			kotlin.sequences.Sequence massStorageInterfaces = SequencesKt.filter(SequencesKt.map(kotlin.collections.CollectionsKt.asSequence(kotlin.ranges.RangesKt.until(0, this.session.usbDevice.getInterfaceCount())), new InterfaceLookup()), MassStorageFilter.INSTANCE);
			Iterator interfaceIterator = massStorageInterfaces.iterator();
			while (interfaceIterator.hasNext()) {
				UsbInterface usbInterface = (UsbInterface) interfaceIterator.next();
				IntRange endpointRange = kotlin.ranges.RangesKt.until(0, usbInterface.getEndpointCount());
				ArrayList endpoints = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(endpointRange, 10));
				Iterator endpointIterator = endpointRange.iterator();
				while (endpointIterator.hasNext()) {
					endpoints.add(usbInterface.getEndpoint(((kotlin.collections.IntIterator) endpointIterator).nextInt()));
				}
				// keep only bulk endpoints
				ArrayList bulkEndpoints = new ArrayList();
				for (Object item : endpoints) {
					UsbEndpoint endpoint = (UsbEndpoint) item;
					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						bulkEndpoints.add(item);
					}
				}
				ArrayList outEndpoints = new ArrayList();
				ArrayList inEndpoints = new ArrayList();
				for (Object item : bulkEndpoints) {
					UsbEndpoint endpoint = (UsbEndpoint) item;
					if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
						outEndpoints.add(item);
					} else {
						inEndpoints.add(item);
					}
				}
				// Interfaces with any other count of bulk endpoints, such as two OUT endpoints or
				// none, are skipped without an error.
				if (outEndpoints.size() == 1 && inEndpoints.size() == 1) {
					communication = massstorage.UsbCommunication.createUsbCommunication(this.session.usbManager, this.session.usbDevice, usbInterface, (UsbEndpoint) outEndpoints.get(0), (UsbEndpoint) inEndpoints.get(0));
					// class-specific request for the highest logical unit number
					byte[] maxLun = new byte[1];
					// The one-byte reply lands in maxLun, and the range below runs from 0 to that
					// value inclusive, so a reply of 0 gives one unit and a reply of 1 gives two.
					communication.controlTransfer(161, 254, 0, usbInterface.getId(), maxLun, 1);
					Iterator lunIterator = new IntRange(0, maxLun[0]).iterator();
					while (lunIterator.hasNext()) {
						byte lun = (byte) ((kotlin.collections.IntIterator) lunIterator).nextInt();
						// Every unit of this interface shares the one communication object.
						BlockDeviceDriver blockDevice = new massstorage.ScsiBlockDevice(communication, lun);
						blockDevice.init();
						// Only the first eight bytes of this response buffer are read below.
						ByteBuffer inBuffer = ByteBuffer.allocate(36);
						Object[] commandArgs = {new massstorage.ScsiReadCapacity((byte) 0), inBuffer};
						// transferCommand is looked up and invoked through reflection
						java.util.Collection functions = kotlin.reflect.full.KClasses.getDeclaredFunctions(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(massstorage.ScsiBlockDevice.class));
						Iterator functionIterator = functions.iterator();
						Object found;
						while (true) {
							if (!functionIterator.hasNext()) {
								found = null;
								break;
							}
							found = functionIterator.next();
							// The first declared function with this name is taken. If none exists,
							// found stays null and the command is skipped.
							if (kotlin.jvm.internal.Intrinsics.areEqual(((kotlin.reflect.KFunction) found).getName(), "transferCommand")) {
								break;
							}
						}
						kotlin.reflect.KCallable transferCommand = (kotlin.reflect.KFunction) found;
						if (transferCommand != null) {
							kotlin.reflect.jvm.KCallablesJvm.setAccessible(transferCommand, true);
							// The call arguments are the receiver blockDevice followed by the
							// spread command and buffer, three values in all.
							SpreadBuilder spread = new SpreadBuilder(2);
							spread.add(blockDevice);
							spread.addSpread(commandArgs);
							Object[] array = new Object[spread.size()];
							transferCommand.call(spread.toArray(array));
						}
						((Buffer) inBuffer).clear();
						// After clear the position is 0, so the two getInt calls read bytes 0 to 3
						// and 4 to 7 as big-endian values, whatever position the transfer left.
						inBuffer.order(ByteOrder.BIG_ENDIAN);
						// If no transferCommand was found the buffer stays zeroed, giving capacity
						// 0 while the state still becomes LOADED.
						// READ CAPACITY gives the last block's address first, then the block length.
						long blockCount = Integer.toUnsignedLong(inBuffer.getInt()) + 1;
						// For a last block address of 1,048,575 and a 512-byte block length,
						// blockCount is 1,048,576 and capacityBytes is 536,870,912. The unsigned
						// read keeps addresses above 2^31 − 1 from turning negative.
						this.session.capacityBytes = Long.valueOf((long) inBuffer.getInt() * blockCount);
						this.session.blockDevice = blockDevice;
						// Each later unit overwrites these three fields, so the last unit's values
						// remain.
						this.session.setState(LoadState.LOADED);
					}
				}
			}
		} catch (Exception e) {
			// Any exception marks the session FAILED; the message is discarded. A connection that
			// no kept block device uses is closed, so that the device is not held.
			if (communication != null && this.session.blockDevice == null) {
				// If an earlier unit already set blockDevice, the connection stays open for it
				// while the state still becomes FAILED.
				communication.close();
			}
			this.session.setState(LoadState.FAILED);
		}
		return Unit.INSTANCE;
	}

	private final class InterfaceLookup extends kotlin.jvm.internal.Lambda<UsbInterface> implements Function1<Integer, UsbInterface> {
		public InterfaceLookup() {
			super(1);
		}

		@Override
		public UsbInterface invoke(Integer index) {
			// Maps a sequence index to the interface at that index on the session's device.
			return InitBlockDeviceCoroutine.this.session.usbDevice.getInterface(index);
		}
	}
}
