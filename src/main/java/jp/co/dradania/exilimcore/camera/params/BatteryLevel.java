package jp.co.dradania.exilimcore.camera.params;

/**
 * Battery level.
 */
public enum BatteryLevel {
	/**
	 * 0
	 */
	LEVEL0(0),
	/**
	 * 1
	 */
	LEVEL1(1),
	/**
	 * 2
	 */
	LEVEL2(2),
	/**
	 * 3
	 */
	LEVEL3(3),
	/**
	 * 4
	 */
	LEVEL4(4),
	/**
	 * Charging, or AC adapter inserted.
	 */
	CHARGE(5);

	private final int mValue;

	private BatteryLevel(int value) {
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
	 * @return {@link BatteryLevel} instance
	 */
	public static BatteryLevel fromInt(int value) {
		// Linear search over values(). Any unmatched value, negative or above 5, falls back to
		// LEVEL0 and cannot be told apart from a real 0.
		for(BatteryLevel l: values()) {
			if(value == l.mValue) {
				return l;
			}
		}

		return LEVEL0;
	}
}
