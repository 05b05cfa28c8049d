/*
 * Looks up a content URI's display name and size once, at construction. It keeps them with the
 * resolver and URI so the file can be opened for reading later.
 */
package app.usb;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * display name and size of the file behind a content URI
 */
public final class FileInfo {
	public final ContentResolver resolver;
	public final Uri contentUri;
	public final String displayName;
	public final long size;

	public FileInfo(ContentResolver contentResolver, Uri contentUri) throws ContentQueryException {
		this.resolver = contentResolver;
		this.contentUri = contentUri;
		// Only the first row is read, with column 0 the name and column 1 the size, following the
		// order of this projection.
		Cursor query = contentResolver.query(contentUri, new String[]{"_display_name", "_size"}, null, null, null);
		Throwable th = null;
		try {
			if (query != null) {
				if (query.moveToFirst()) {
					this.displayName = query.getString(0);
					this.size = query.getLong(1);
				} else {
					throw new ContentQueryException("Content query returned nothing");
				}
			} else {
				throw new ContentQueryException("Content query failed");
			}
		} catch (Throwable t) {
			th = t;
			throw t;
		} finally {
			// Closes the cursor on every path, including both thrown ContentQueryExceptions. A
			// failure while closing is added as suppressed to a throwable already propagating.
			kotlin.io.CloseableKt.closeFinally(query, th);
		}
	}
}
