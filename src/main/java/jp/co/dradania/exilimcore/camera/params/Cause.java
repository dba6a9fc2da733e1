package jp.co.dradania.exilimcore.camera.params;

/**
 * Cause of error.
 */
public enum Cause {
	/**
	 * Normal response.
	 */
	NORMAL(0),
	/**
	 * Cancelled.
	 */
	CANCEL(1),
	/**
	 * Go to sleep mode.
	 */
	SLEEP(2),
	/**
	 * Power off.
	 */
	POWER_OFF(3),
	/**
	 * Camera is turned off during movie capturing.
	 */
	OFF(4),
	/**
	 * Memory full.
	 */
	MEMORY_FULL(4),
	/**
	 * DCIM folder overflow
	 */
	DCIM_FOLDER_OVERFLOW(5),
	/**
	 * Lifetime out
	 */
	LIFE_TIME_OUT(6),
	/**
	 * SNS is being processed
	 */
	SNS(7),
	/**
	 * Emitting flash failed
	 */
	FAIL_FLASH(8),
	/**
	 * Camera internal error
	 */
	INTERNAL(11),
	/**
	 * Temperature exception
	 */
	FAIL_TEMPERATURE(9),
	/**
	 * Movie time is out
	 */
	MOVIE_TIMEOUT(30),
	/**
	 * Camera can't process the Request, Some other request might be running.
	 */
	CANT_PROCESS_REQUEST(31),
	/**
	 * Movie Trimming Failed
	 */
	MOVIE_TRIM_FAILED(32),
	/**
	 * Swing Failed
	 */
	SWING_FAILED(33),
	/**
	 * File not exists
	 */
	FILE_NOTEXIST(34),
	/**
	 * (Library internal) Heartbeat error.
	 */
	HEART_BEAT_ERROR(1000),
	/**
	 * (Library internal) User cancelled.
	 */
	USER_CANCELLED(1001),
	/**
	 * (Library internal) Terminated by the camera.
	 */
	TERMINATE_BY_CAMERA(1002),
	/**
	 * (Library internal) Permission has not been granted to the app by the
	 * user.
	 */
	NO_PERMISSION_ERROR(1003);

	private final int mValue;

	Cause(int value) {
		mValue = value;
	}

	/**
	 * Convert {@link Cause} from integer.
	 * @param value integer value
	 * @return the converted {@link Cause} instance
	 */
	public static Cause fromInt(int value) {
		// Unknown codes map to NORMAL, so isOk() returns true for any unrecognised value.
		for(Cause c: values()) {
			if(value == c.mValue) {
				return c;
			}
		}

		return NORMAL;
	}

	/**
	 * Retrieve the internal integer value.
	 * @return the integer value
	 */
	public int intValue() {
		return mValue;
	}

	/**
	 * Check if the cause value holds an 'OK' response.
	 * @return <code>true</code> if the response is 'OK'
	 */
	public boolean isOk() {
		return this == NORMAL;
	}

	/**
	 * Check if the cause value indicates that the request/operation has been cancelled.
	 * @return <code>true</code> if the response value indicates 'request/operation cancelled'
	 */
	public boolean isCanceled() {
		// Covers everything in isStopByCamera, which already includes isStopPush, plus the
		// user-cancel and permission causes.
		return isStopByCamera() || this == USER_CANCELLED || this == NO_PERMISSION_ERROR;
	}

	/**
	 * Check if the camera has to stop operation for some reason.
	 * @return <code>true</code> if the camera has to stop
	 */
	public boolean isStopByCamera() {
		return isStopPush() || this == TERMINATE_BY_CAMERA;
	}

	/**
	 * Check if the camera request had to stop (cancel) during long running operation.
	 * @return <code>true</code> if the camera has to stop
	 */
	public boolean isStopPush() {
		// A numeric range from 1 to 30 inclusive, so every constant valued in it counts, including
		// INTERNAL (11). Values 31 to 34 and the library values from 1000 up do not count.
		return this.intValue() >= CANCEL.intValue() && this.intValue() <= MOVIE_TIMEOUT.intValue();
	}

	/**
	 * Check if the cause value indicates that the image swing operation has failed.
	 * @return <code>true</code> if the response value indicates 'Image Swing failed'
	 */
	public boolean isSwingFailed() {
		return this == SWING_FAILED;
	}
}
