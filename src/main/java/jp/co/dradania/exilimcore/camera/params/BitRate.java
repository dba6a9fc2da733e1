package jp.co.dradania.exilimcore.camera.params;

/**
 * Bit rate.
 */
public enum BitRate {
	/**
	 * Normal.
	 */
	NORMAL(0),
	/**
	 * Economy.
	 */
	ECONOMY(1);

	private final int mValue;

	private BitRate(int value) {
		mValue = value;
	}

	/**
	 * Get the internal integer value.
	 * @return the internal integer value
	 */
	public int intValue() {
		return mValue;
	}

	/**
	 * Convert the enum from integer value.
	 * @param value the integer value
	 * @return {@link BitRate} instance
	 */
	public static BitRate fromInt(int value) {
		// Unknown values fall back to NORMAL, so a caller cannot tell an unrecognised rate from 0.
		for(BitRate l: values()) {
			if(value == l.mValue) {
				return l;
			}
		}

		return NORMAL;
	}
}
