package jp.co.dradania.exilimcore.camera.params;

/**
 * Apps mode on camera.
 */
public enum ConnectedCameraAppMode {
	NONE(""),
	LIVE("live"),
	PUSH("push"),
	WEB("web"),
	BULLET("bullet");

	private final String mMode;

	private ConnectedCameraAppMode(String mode) {
		mMode = mode;
	}

	/**
	 * Get mode in string.
	 * @return formatted mode
	 */
	public String getString() {
		return mMode;
	}

	/**
	 * Convert {@link ConnectedCameraAppMode} from string.
	 * @param value value
	 * @return converted {@link ConnectedCameraAppMode}
	 */
	public static ConnectedCameraAppMode fromString(String value) {
		// A null value throws NullPointerException, and unknown modes return NONE. Matching is
		// case-sensitive.
		for(ConnectedCameraAppMode i : values()) {
			if(value.equals(i.mMode)) {
				return i;
			}
		}

		return NONE;
	}
}
