/*
 * Copies the file behind a FileInfo onto the session's block device, starting at block 0, as a
 * coroutine body. It reads the file into a buffer of 1024 blocks, pads the final chunk with zeros
 * to a whole block, and writes each chunk at the block index of its byte offset. Progress, the
 * busy flag and error messages go to the view model's LiveData. Nothing is written when the file
 * cannot be opened or the session has no block device yet.
 */
package app.usb;

import android.os.ParcelFileDescriptor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "info.talveto.ecriso.EcrisoViewModel$write$3", f = "EcrisoViewModel.kt", l = {}, m = "invokeSuspend")
public final class FileWriteCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
	public final UsbViewModel viewModel;
	public final FileInfo fileInfo;
	public final DeviceSession session;

	public FileWriteCoroutine(UsbViewModel viewModel, FileInfo fileInfo, DeviceSession session, Continuation continuation) {
		super(2, continuation);
		this.viewModel = viewModel;
		this.fileInfo = fileInfo;
		this.session = session;
	}

	@Override
	public final Continuation<Unit> create(Object value, Continuation<?> completion) {
		// create and invoke build a fresh instance for each launch, carrying the same view model,
		// file and session, and invoke runs its body directly.
		return (Continuation<Unit>) (Continuation) new FileWriteCoroutine(this.viewModel, this.fileInfo, this.session, completion);
	}

	@Override
	public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
		return ((FileWriteCoroutine) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		kotlin.ResultKt.throwOnFailure(obj);
		try {
			ParcelFileDescriptor descriptor = null;
			try {
				// A FileNotFoundException here leads to the null return below with no message
				// posted, and the finally block still clears busy.
				descriptor = this.fileInfo.resolver.openFileDescriptor(this.fileInfo.contentUri, "r");
			} catch (FileNotFoundException e) {
				// a missing file leaves the descriptor null
			}
			if (descriptor == null) {
				return null;
			}
			try {
				massstorage.BlockDeviceDriver blockDevice = this.session.blockDevice;
				if (blockDevice != null) {
					this.viewModel.busy.postValue(Boolean.TRUE);
					this.viewModel.totals.postValue(new WriteProgress(0, this.fileInfo.size));
					FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
					FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
					// With 512-byte blocks the buffer holds 524,288 bytes; bytes is its backing
					// array, so reads into it fill the buffer without copying.
					ByteBuffer buffer = ByteBuffer.allocate(blockDevice.getBlockSize() * 1024);
					byte[] bytes = buffer.array();
					long position = 0;
					boolean endOfFile = false;
					while (!endOfFile) {
						((Buffer) buffer).clear();
						int length = 0;
						// Reads repeat until the chunk length is a whole number of blocks, so a
						// read that stops mid-block is followed by another. A chunk may therefore
						// end before the buffer is full, but it never splits a block.
						do {
							int read = fileInputStream.read(bytes, length, bytes.length - length);
							if (read != -1) {
								length += read;
							} else {
								// pad the last chunk with zeros up to a whole block
								while (length % blockDevice.getBlockSize() != 0) {
									bytes[length] = 0;
									length++;
								}
								endOfFile = true;
							}
						} while (length % blockDevice.getBlockSize() != 0);
						((Buffer) buffer).position(0);
						((Buffer) buffer).limit(length);
						// position counts bytes already written, so after one full 524,288-byte
						// chunk with 512-byte blocks the next write starts at block 1024.
						blockDevice.write(position / blockDevice.getBlockSize(), buffer);
						position += length;
						// Padding is counted, so a 1000-byte file on 512-byte blocks ends at 1024
						// bytes written against a total of 1000.
						this.viewModel.totals.postValue(new WriteProgress(position, this.fileInfo.size));
					}
				}
			} catch (Throwable th) {
				// Any failure, including one from write, closes the descriptor before rethrowing.
				// Exceptions then go to the message LiveData, while other Throwables propagate.
				kotlin.io.CloseableKt.closeFinally(descriptor, th);
				throw th;
			}
			kotlin.io.CloseableKt.closeFinally(descriptor, null);
			return Unit.INSTANCE;
		} catch (Exception e) {
			this.viewModel.message.postValue(e.getMessage());
			return Unit.INSTANCE;
		} finally {
			this.viewModel.busy.postValue(Boolean.FALSE);
		}
	}
}
