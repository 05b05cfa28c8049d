package app.usb;

/**
 * the state of a mass storage device
 */
public enum LoadState {
	/**
	 * Every new DeviceSession starts here.
	 */
	NOT_LOADED,
	REQUESTING_ACCESS,
	LOADING,
	LOADED,
	FAILED
}
