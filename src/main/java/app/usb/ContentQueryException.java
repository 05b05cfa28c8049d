package app.usb;

/**
 * exception for failed content queries
 */
public final class ContentQueryException extends Exception {
	/**
	 * Thrown by FileInfo when the content query returns null or no rows.
	 */
	public ContentQueryException(String message) {
		super(message);
	}
}
