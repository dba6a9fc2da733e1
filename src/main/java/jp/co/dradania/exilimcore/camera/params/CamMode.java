package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Camera mode
 */
public enum CamMode implements IntTransformable {
	/**
	 * None.
	 */
	NONE(-1),
	/**
	 * Single still image.
	 */
	STILL(0),
	/**
	 * Movie.
	 */
	MOVIE(1);

	private final int mValue;

	private CamMode(int value) {
		mValue = value;
	}

	@Override
	public int intValue() {
		return mValue;
	}

	/**
	 * Convert the camera mode from integer value.
	 * @param value integer value
	 * @return the converted {@link CamMode} instance
	 */
	public static CamMode fromInt(int value) {
		// Unmatched values map to NONE, the same constant an explicit -1 gives.
		for(CamMode m: values()) {
			if(value == m.mValue) {
				return m;
			}
		}

		return NONE;
	}
}
