/*
 * Byte counts posted to the view model's totals as a write proceeds, with a new instance for each
 * update.
 */
package app.usb;

/**
 * information about write progress
 */
public final class WriteProgress {
	public long bytesWritten;
	public long totalBytes;

	public WriteProgress(long bytesWritten, long totalBytes) {
		this.bytesWritten = bytesWritten;
		this.totalBytes = totalBytes;
	}
}
