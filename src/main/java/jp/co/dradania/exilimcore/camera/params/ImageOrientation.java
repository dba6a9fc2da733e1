package jp.co.dradania.exilimcore.camera.params;

/**
 * 回転情報
 * <p>
 * 回転方向と、Mirroring情報の組み合わせ
 */
public enum ImageOrientation {
	/** 回転なし */
	NONE(0),
	/** 回転、左右反転、上下反転なし */
	HORIZONTAL(1),
	/** 左右反転 */
	MIRROR_HORIZONTAL(2),
	/** 180度回転 */
	ROTATE_180(3),
	/** 上下反転 */
	MIRROR_VERTICAL(4),
	/** 左右反転しつつ270度回転 */
	MIRROR_HORIZONTAL_AND_ROTATE_270(5),
	/** 90度回転 */
	ROTATE_90(6),
	/** 左右反転しつつ90度回転 */
	MIRROR_HORIZONTAL_AND_ROTATE_90(7),
	/** 270度回転 */
	ROTATE_270(8);

	/** ファイル属性出力値 */
	private final int mJsonValue;

	private ImageOrientation(int value) {
		mJsonValue = value;
	}

	/**
	 * JSON形式用の属性値ベースのint値を返す
	 * 
	 * @return int
	 */
	public int jsonValue() {
		return mJsonValue;
	}

	/**
	 * JSONで得られた、回転情報値より型特定
	 *
	 * @param orientation
	 *            回転情報値
	 * @return ImageOrientation
	 */
	public static ImageOrientation fromJson(int orientation) {
		for (ImageOrientation el : ImageOrientation.values()) {
			if (orientation == el.jsonValue()) {
				return el;
			}
		}
		// Undefined codes map to NONE, the same as code 0.
		return NONE;
	}

	/**
	 * Portrait/Landscape 判定
	 * 
	 * @return true 横長
	 */
	public boolean isLandscape() {
		// Only plain 90 and 270 rotations count; the mirrored 90 and 270 values return false.
		return this == ROTATE_90 || this == ROTATE_270;
	}

	/** 回転後の情報 */
	public ImageOrientation rotatedR90() {
		// Cycles HORIZONTAL, ROTATE_90, ROTATE_180, ROTATE_270 and back to HORIZONTAL. Mirrored
		// values and NONE give NONE.
		switch (this) {
		case HORIZONTAL:
			return ROTATE_90;
		case ROTATE_90:
			return ROTATE_180;
		case ROTATE_180:
			return ROTATE_270;
		case ROTATE_270:
			return HORIZONTAL;
		case NONE:
		default:
			break;
		}
		return NONE;
	}
}
