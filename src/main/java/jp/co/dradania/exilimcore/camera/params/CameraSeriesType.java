package jp.co.dradania.exilimcore.camera.params;

/**
 * Series.
 */
public enum CameraSeriesType {
	/**
	 * The names are qualified with the type name because a simple-name forward reference to these
	 * static fields is illegal here. Being compile-time constants, they are inlined and are not
	 * null during construction.
	 */
	NONE(0x0, null),
	TR(0x1, CameraSeriesType.CAMERA_SERIES_NAME_TR),
	EX(0x2, CameraSeriesType.CAMERA_SERIES_NAME_EX),
	ZR(0x3, CameraSeriesType.CAMERA_SERIES_NAME_ZR),
	EP(0x4, CameraSeriesType.CAMERA_SERIES_NAME_EP),
	FC(0x5, CameraSeriesType.CAMERA_SERIES_NAME_FC),
	FR(0x6, CameraSeriesType.CAMERA_SERIES_NAME_FR),
	GZE(0x7, CameraSeriesType.CAMERA_SERIES_NAME_GZE);

	private static final String CAMERA_SERIES_NAME_TR = "TR";
	private static final String CAMERA_SERIES_NAME_EX = "EX";
	private static final String CAMERA_SERIES_NAME_ZR = "ZR";
	private static final String CAMERA_SERIES_NAME_EP = "EP";
	private static final String CAMERA_SERIES_NAME_FC = "FC";
	private static final String CAMERA_SERIES_NAME_FR = "FR";
	private static final String CAMERA_SERIES_NAME_GZE = "GZE";

	private final int mValue;
	private final String mString;

	private CameraSeriesType(int value, String str) {
		mValue = value;
		mString = str;
	}

	/**
	 * Retrieve the internal integer value.
	 *
	 * @return the integer value
	 */
	public int intValue() {
		return mValue;
	}

	/**
	 * Retrieve the internal string value.
	 *
	 * @return the string value
	 */
	public String stringValue() {
		return mString;
	}

	/**
	 * Convert {@link CameraSeriesType} from integer.
	 *
	 * @param value
	 *            integer value
	 * @return the converted {@link CameraSeriesType} instance
	 */
	public static CameraSeriesType fromInt(int value) {
		for (CameraSeriesType v : values()) {
			if (value == v.mValue) {
				return v;
			}
		}

		return NONE;
	}

	/**
	 * Convert {@link CameraSeriesType} from string.
	 *
	 * @param str
	 *            string value
	 * @return the converted {@link CameraSeriesType} instance or NONE if fail
	 *         to convert
	 */
	public static CameraSeriesType fromString(String str) {
		// The guard avoids a NullPointerException. NONE's null name never matches, so null and
		// unknown strings both end on the fallback NONE.
		if (str != null) {
			for (CameraSeriesType v : values()) {
				if (str.equals(v.mString)) {
					return v;
				}
			}
		}

		return NONE;
	}
}
