package app.usb;

import android.os.ParcelFileDescriptor;

import d.u.b.p;

import f.a.t;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Coroutine body: copies the file into the session's block device from block 0, publishing
 * progress after each chunk.
 */
@d.s.j.a.e(c = "info.talveto.ecriso.EcrisoViewModel$write$3", f = "EcrisoViewModel.kt", l = {}, m = "invokeSuspend")
public final class FileWriteCoroutine extends d.s.j.a.h_2 implements p<t, d.s.d_2<? super d.p>, Object> {
	public final UsbViewModel viewModel;
	public final FileInfo fileInfo;
	public final DeviceSession session;

	public FileWriteCoroutine(UsbViewModel viewModel, FileInfo fileInfo, DeviceSession session, d.s.d_2 continuation) {
		super(2, continuation);
		this.viewModel = viewModel;
		this.fileInfo = fileInfo;
		this.session = session;
	}

	@Override
	public final d.s.d_2<d.p> a(Object value, d.s.d_2<?> completion) {
		return (d.s.d_2<d.p>) (d.s.d_2) new FileWriteCoroutine(this.viewModel, this.fileInfo, this.session, completion);
	}

	@Override
	public final Object f(t scope, d.s.d_2<? super d.p> completion) {
		return ((FileWriteCoroutine) a(scope, completion)).g(d.p.a);
	}

	@Override
	public final Object g(Object obj) {
		// busy is reset to false in the finally step on every exit path, including the early
		// returns.
		Boolean bool = Boolean.FALSE;
		h.c.a.a.a.n3(obj);
		try {
			ParcelFileDescriptor descriptor = null;
			try {
				descriptor = this.fileInfo.resolver.openFileDescriptor(this.fileInfo.contentUri, "r");
			} catch (FileNotFoundException e) {
				// a missing file leaves the descriptor null
			}
			// Without a descriptor nothing is written and no message is posted.
			if (descriptor == null) {
				return null;
			}
			try {
				h.b.a.a.b.a blockDevice = this.session.blockDevice;
				// Without a block device the file is not written.
				if (blockDevice != null) {
					this.viewModel.busy.k(Boolean.TRUE);
					this.viewModel.totals.k(new WriteProgress(0, this.fileInfo.size));
					FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
					FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
					// Each chunk holds 1024 blocks, e.g. 512-byte blocks give 512 KiB per write.
					ByteBuffer buffer = ByteBuffer.allocate(blockDevice.getBlockSize() * 1024);
					byte[] bytes = buffer.array();
					long position = 0;
					boolean endOfFile = false;
					while (!endOfFile) {
						((Buffer) buffer).clear();
						int length = 0;
						// Reads repeat until the chunk ends on a block boundary, because the
						// device takes only whole blocks; a short read may end a chunk early at
						// any boundary.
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
						// position is always a multiple of the block size, so the quotient is the
						// starting block index.
						blockDevice.write(position / ((long) blockDevice.getBlockSize()), buffer);
						long chunkLength = (long) length;
						position += chunkLength;
						// Progress counts padding, so the last update can exceed the file size.
						this.viewModel.totals.k(new WriteProgress(position, this.fileInfo.size));
					}
				}
			} catch (Throwable th) {
				h.c.a.a.a.A(descriptor, th);
				throw th;
			}
			h.c.a.a.a.A(descriptor, null);
			return d.p.a;
		} catch (Exception e) {
			// Any failure is reported as a message instead of propagating.
			this.viewModel.message.k(e.getMessage());
			return d.p.a;
		} finally {
			this.viewModel.busy.k(bool);
		}
	}
}
