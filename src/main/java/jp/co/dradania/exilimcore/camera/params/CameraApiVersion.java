package jp.co.dradania.exilimcore.camera.params;

/**
 * CASIO camera API Version.
 */
public enum CameraApiVersion {
	/**
	 * Camera API 1.0.0
	 */
	VERSION_100("1.0.0"),

	/**
	 * Camera API 1.1.0
	 */
	VERSION_110("1.1.0"),

	/**
	 * Camera API 1.1.1
	 */
	VERSION_111("1.1.1"),

	/**
	 * Camera API 1.1.2
	 */
	VERSION_112("1.1.2"),

	/**
	 * Camera API 2.0.0
	 */
	VERSION_200("2.0.0"),

	/**
	 * Camera API 3.0.0
	 */
	VERSION_300("3.0.0"),

	/**
	 * Camera API 4.0.0
	 */
	VERSION_400("4.0.0"),

	/**
	 * Camera API 5.0.0
	 */
	VERSION_500("5.0.0"),

	/**
	 * Camera API 6.0.0
	 */
	VERSION_600("6.0.0"),

	/**
	 * Camera API 7.0.0
	 */
	VERSION_700("7.0.0"),

	/**
	 * Camera API 8.0.0
	 */
	VERSION_800("8.0.0"),

	/**
	 * Camera API 9.0.0
	 */
	VERSION_900("9.0.0"),

	/**
	 * Camera API 9.0.1
	 */
	VERSION_901("9.0.1"),

	/**
	 * Camera API 9.1.0
	 */
	VERSION_910("9.1.0"),

	/**
	 * Camera API 10.0.0
	 */
	VERSION_1000("10.0.0");

	private final String mVersion;

	private CameraApiVersion(String vstr) {
		mVersion = vstr;
	}

	/**
	 * Get version in string.
	 * @return formatted version
	 */
	public String getString() {
		return mVersion;
	}

	/**
	 * Convert {@link CameraApiVersion} from string.
	 * @param value value
	 * @return converted {@link CameraApiVersion}
	 */
	public static CameraApiVersion fromString(String value) {
		// A null value throws NullPointerException. An unknown string returns null rather than a
		// fallback, so callers must check the result. Matching is exact: "1.0" does not match
		// "1.0.0".
		for(CameraApiVersion i : values()) {
			if(value.equals(i.mVersion)) {
				return i;
			}
		}

		return null;
	}
}
