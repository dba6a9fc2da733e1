package jp.co.dradania.exilimcore.camera.params;

import android.util.Log;

import org.json.JSONObject;

/**
 * Camera settings
 */
public class CamSetting {
	/**
	 * Current recording mode, setting.
	 */
	private RecMode mRecMode = RecMode.NONE;
	/**
	 * Wide angle mode, setting.
	 */
	private WideMode mWideMode = WideMode.NONE;
	/**
	 * Current still setting.
	 */
	private Modes mStill = new Modes();
	/**
	 * Current movie setting.
	 */
	private Modes mMovie = new Modes();

	/**
	 * Current zoom.
	 */
	private int mZoom = 0;
	/**
	 * Current self-timer setting.
	 */
	private SelfTimer mDelay = SelfTimer.OFF;
	/**
	 * Current flash setting.
	 */
	private Flash mFlash = Flash.OFF;
	/**
	 * Liveview type.
	 */
	private LiveviewType mLiveviewType = LiveviewType.DEFAULT;

	/**
	 * Modes also logs with this tag, so its log lines appear under CamSetting.
	 */
	private static final String TAG = CamSetting.class.getSimpleName();

	/**
	 * Extract the camera settings from camera response data.
	 * @param obj JSONObject instance
	 * @return this instance
	 */
	public CamSetting fromJson(JSONObject obj) {
		// Keys missing from obj leave their field untouched, so a partial response updates only
		// what it carries. An exception, such as a null obj or a non-integer value, stops parsing
		// at that key. Fields set before it keep their new values and the rest keep their old
		// ones.
		try {
			if(obj.has("rec-mode")) {
				mRecMode = RecMode.fromJson(obj.getInt("rec-mode"));
			}
			if(obj.has("wide-mode")) {
				mWideMode = WideMode.fromInt(obj.getInt("wide-mode"));
			}
			if(obj.has("still")) {
				// mStill is updated in place, not replaced, so a Modes reference returned earlier
				// by getModes sees the new values.
				mStill.fromJson(obj.getJSONObject("still"));
			}
			if(obj.has("movie")) {
				mMovie.fromJson(obj.getJSONObject("movie"));
			}
			if(obj.has("zoom")) {
				// Stored as received; no range check is applied to the zoom value.
				mZoom = obj.getInt("zoom");
			}
			if(obj.has("delay")) {
				mDelay = SelfTimer.fromJson(obj.getInt("delay"));
			}
			if(obj.has("flash")) {
				mFlash = Flash.fromJson(obj.getInt("flash"));
			}
			if (obj .has("liveview-type")) {
				mLiveviewType = LiveviewType.fromJson(obj.getInt("liveview-type"));
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception caught: " + ex);
		}

		// Returns this even when parsing stopped part way, so a chained caller cannot detect the
		// failure; the log line is the only trace.
		return this;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(this.getClass().getSimpleName()).append("[");
		builder.append("RecMode:").append(mRecMode).append(", ");
		builder.append("WideMode:").append(mWideMode).append(", ");
		builder.append("Still:").append(mStill).append(", ");
		builder.append("Movie:").append(mMovie).append(", ");
		builder.append("Zoom:").append(mZoom).append(", ");
		builder.append("Delay:").append(mDelay).append(", ");
		builder.append("Flash:").append(mFlash).append(", ");
		builder.append("LiveviewType:").append(mLiveviewType);
		builder.append("]");

		return builder.toString();
	}

	/**
	 * Retrieve recording mode.
	 * @return {@link RecMode} value
	 */
	public RecMode getRecMode() {
		return mRecMode;
	}

	/**
	 * Set recording mode.
	 * @param recMode {@link RecMode} value
	 * @return true if changed
	 */
	public boolean setRecMode(RecMode recMode) {
		// Returns true only when the value actually changes. Setting the same value again leaves
		// it as is and returns false.
		if(mRecMode != recMode) {
			mRecMode = recMode;

			return true;
		}

		return false;
	}

	/**
	 * Retrieve wide-angle mode.
	 * @return {@link WideMode} value
	 */
	public WideMode getWideMode() {
		return mWideMode;
	}

	/**
	 * Set wide-angle mode.
	 * @param wideMode {@link WideMode} value
	 * @return true if changed
	 */
	public boolean setWideMode(WideMode wideMode) {
		// Same change-detection rule as setRecMode.
		if(mWideMode != wideMode) {
			mWideMode = wideMode;

			return true;
		}

		return false;
	}

	/**
	 * Retrieve settings for still and movie.
	 * @param movie true = movie setting, false = still setting
	 * @return {@link Modes} instance
	 */
	public Modes getModes(boolean movie) {
		// Returns the live instance, not a copy; changes made through it alter this CamSetting.
		return movie? mMovie: mStill;
	}

	/**
	 * Retrieve self-timer setting.
	 * @return {@link SelfTimer} value
	 */
	public SelfTimer getSelfTimer() {
		return mDelay;
	}

	/**
	 * Set self-timer setting.
	 * @param delay {@link SelfTimer} value
	 * @return true if changed
	 */
	public boolean setSelfTimer(SelfTimer delay) {
		if(mDelay != delay) {
			mDelay = delay;

			return true;
		}

		return false;
	}

	/**
	 * Retrieve flash setting.
	 * @return {@link Flash} value
	 */
	public Flash getFlash() {
		return mFlash;
	}

	/**
	 * Set flash setting.
	 * @param flash {@link Flash} value
	 * @return true if changed
	 */
	public boolean setFlash(Flash flash) {
		if(mFlash != flash) {
			mFlash = flash;

			return true;
		}

		return false;
	}

	/**
	 * Retrieve the type of live-view.
	 * @return {@link LiveviewType} value.
	 */
	public LiveviewType getLiveviewType() {
		return mLiveviewType;
	}

	/**
	 * Settings for a recording mode.
	 */
	public static class Modes {
		/**
		 * Past mode.
		 */
		private PastMode mPastMode = PastMode.DISABLE;
		/**
		 * ZoomMode.
		 */
		private ZoomMode mZoomMode = ZoomMode.FAST_DISABLE;

		/**
		 * Self-timer mode enable/disable setting.
		 */
		private int mDelayMode = SelfTimerAvailability.SELFTIMER_AVAILABILITY_NONE;

		/**
		 * Flash mode enable/disable setting.
		 */
		private int mFlashMode = FlashAvailability.FLASH_AVAILABILITY_NONE;

		/**
		 * Extract the settings from camera response.
		 * @param obj JSONObject instance
		 */
		public void fromJson(JSONObject obj) {
			// Same partial-update rules as CamSetting.fromJson. Keys that are missing keep their
			// values, and an exception keeps the updates made before it.
			try {
				if(obj.has("past-mode")) {
					mPastMode = PastMode.fromJson(obj.getInt("past-mode"));
				}
				if(obj.has("zoom-mode")) {
					mZoomMode = ZoomMode.fromJson(obj.getInt("zoom-mode"));
				}
				if(obj.has("delay-mode")) {
					// Stored as a raw bit mask with no check against the known bits, so unknown
					// bits are kept and later tests ignore them.
					mDelayMode = obj.getInt("delay-mode");
				}
				if(obj.has("flash-mode")) {
					mFlashMode = obj.getInt("flash-mode");
				}
			} catch(Exception ex) {
				Log.e(TAG, "Exception caught: " + ex);
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder(this.getClass().getSimpleName()).append("[");
			builder.append("ZoomMode:").append(mZoomMode).append(", ");
			builder.append("DelayMode:").append(mDelayMode).append(", ");
			builder.append("FlashMode:").append(mFlashMode);
			builder.append("]");

			return builder.toString();
		}

		/**
		 * Retrieve zoom setting.
		 * @return {@link ZoomMode} value
		 */
		public ZoomMode getZoomMode() {
			return mZoomMode;
		}

		/**
		 * Retrieve self-timer setting.
		 * @return integral value indicate the self-timer setting
		 */
		public int getDelayMode() {
			return mDelayMode;
		}

		/**
		 * Set self-timer setting bits directly.
		 * @param delayMode integral value indicate the self-timer setting
		 */
		public void setDelayMode(int delayMode) {
			mDelayMode = delayMode;
		}

		/**
		 * Retrieve the flash-mode setting ({@link #isEnableFlashOn()},
		 * {@link #isEnableFlashOff()},
		 * {@link #isEnableFlashAuto()},
		 * {@link #isEnableRedEyeReduction()})
		 * @return the flash mode setting
		 */
		public int getFlashMode() {
			return mFlashMode;
		}

		/**
		 * Set flash-mode setting bits directly.
		 * @param flashMode specify to enable flash features
		 */
		public void setFlashMode(int flashMode) {
			mFlashMode = flashMode;
		}

		/**
		 * Check whether the specified the self-timer mode is enable or not.
		 * @param selfTimer {@link SelfTimer} value
		 * @return true if enable
		 */
		public boolean isEnableWithDelay(SelfTimer selfTimer) {
			boolean enable = false;

			// A null selfTimer throws NullPointerException from the switch. Any constant without a
			// case reaches default and reports false.
			switch(selfTimer) {
				case OFF:
				enable = isEnableDelayOff();

				break;
				case ON_10SEC:
				enable = isEnableDelay10Sec();

				break;
				case ON_2SEC:
				enable = isEnableDelay2Sec();

				break;
				case ON_5SEC:
				enable = isEnableDelay5Sec();

				break;
				case ON_TRIPLE:
				enable = isEnableDelayTriple();

				break;
				default:
			}

			return enable;
		}

		/**
		 * Check whether self-timer "off" is enable or not.
		 * @return true if enable
		 */
		public boolean isEnableDelayOff() {
			// Reads through getDelayMode(), so the check always sees the current mask, including
			// bits written directly by setDelayMode.
			return SelfTimerAvailability.isEnableOff(getDelayMode());
		}

		/**
		 * Check whether self-timer 10-seconds is enable or not
		 * @return true if enable
		 */
		public boolean isEnableDelay10Sec() {
			return SelfTimerAvailability.isEnable10Sec(getDelayMode());
		}

		/**
		 * Check whether self-timer 2-seconds is enable or not
		 * @return true if enable
		 */
		public boolean isEnableDelay2Sec() {
			return SelfTimerAvailability.isEnable2Sec(getDelayMode());
		}

		/**
		 * Check whether self-timer 5-seconds is enable or not
		 * @return true if enable
		 */
		public boolean isEnableDelay5Sec() {
			return SelfTimerAvailability.isEnable5Sec(getDelayMode());
		}

		/**
		 * Check whether self-timer triple is enable or not
		 * @return true if enable
		 */
		public boolean isEnableDelayTriple() {
			return SelfTimerAvailability.isEnableTriple(getDelayMode());
		}

		/**
		 * Enable or disable the self-timer: "off".
		 * @param enable true to enable
		 */
		public void setEnabledForDelayOff(boolean enable) {
			// Only the OFF bit changes; the other availability bits are preserved.
			setDelayModeBit(SelfTimerAvailability.SELFTIMER_AVAILABILITY_OFF, enable);
		}

		/**
		 * Enable or disable the self-timer: 10-seconds.
		 * @param enable true to enable
		 */
		public void setEnabledForDelay10Sec(boolean enable) {
			setDelayModeBit(SelfTimerAvailability.SELFTIMER_AVAILABILITY_10SEC, enable);
		}

		/**
		 * Enable or disable the self-timer: 2-seconds.
		 * @param enable true to enable
		 */
		public void setEnabledForDelay2Sec(boolean enable) {
			setDelayModeBit(SelfTimerAvailability.SELFTIMER_AVAILABILITY_2SEC, enable);
		}

		/**
		 * Enable or disable the self-timer: 5-seconds.
		 * @param enable true to enable
		 */
		public void setEnabledForDelay5Sec(boolean enable) {
			setDelayModeBit(SelfTimerAvailability.SELFTIMER_AVAILABILITY_5SEC, enable);
		}

		/**
		 * Enable or disable the self-timer: triple.
		 * @param enable true to enable
		 */
		public void setEnabledForDelayTriple(boolean enable) {
			setDelayModeBit(SelfTimerAvailability.SELFTIMER_AVAILABILITY_TRIPLE, enable);
		}

		/**
		 * Check whether the specified the flash mode is enable or not.
		 * @param flash {@link Flash} value
		 * @return true if enable
		 */
		public boolean isEnableWithFlash(Flash flash) {
			boolean enable = false;

			// A null flash throws NullPointerException from the switch. Any constant without a
			// case reports false.
			switch(flash) {
				case AUTO:
				enable = isEnableFlashAuto();

				break;
				case OFF:
				enable = isEnableFlashOff();

				break;
				case ON:
				enable = isEnableFlashOn();

				break;
				case RED_EYE_REDUCTION:
				enable = isEnableRedEyeReduction();

				break;
				default:
			}

			return enable;
		}

		/**
		 * Check whether flash "auto" is enable or not.
		 * @return true if enable
		 */
		public boolean isEnableFlashAuto() {
			return FlashAvailability.isEnableAuto(getFlashMode());
		}

		/**
		 * Check whether flash "off" is enable or not.
		 * @return true if enable
		 */
		public boolean isEnableFlashOff() {
			return FlashAvailability.isEnableOff(getFlashMode());
		}

		/**
		 * Check whether flash "on" is enable or not.
		 * @return true if enable
		 */
		public boolean isEnableFlashOn() {
			return FlashAvailability.isEnableOn(getFlashMode());
		}

		/**
		 * Check whether red-eye reduction is enable or not.
		 * @return true if enable
		 */
		public boolean isEnableRedEyeReduction() {
			return FlashAvailability.isEnableRedEyeReduction(getFlashMode());
		}

		/**
		 * Enable or disable the flash "off".
		 * @param enable true to enable
		 */
		public void setEnabledForFlashOff(boolean enable) {
			setFlashModeBit(FlashAvailability.FLASH_AVAILABILITY_OFF, enable);
		}

		/**
		 * Enable or disable the flash "auto".
		 * @param enable true to enable
		 */
		public void setEnabledForFlashAuto(boolean enable) {
			setFlashModeBit(FlashAvailability.FLASH_AVAILABILITY_AUTO, enable);
		}

		/**
		 * Enable or disable the flash "on".
		 * @param enable true to enable
		 */
		public void setEnabledFoFlashrOn(boolean enable) {
			setFlashModeBit(FlashAvailability.FLASH_AVAILABILITY_ON, enable);
		}

		/**
		 * Enable or disable the red-eye reduction.
		 * @param enable true to enable
		 */
		public void setEnabledForFlashRedEyeReduction(boolean enable) {
			setFlashModeBit(FlashAvailability.FLASH_AVAILABILITY_REDEYEREDUCTION, enable);
		}

		/**
		 * pos is a single-bit mask, not a bit index. Enabling 5SEC (0x10) on 0x03 gives 0x13, and
		 * disabling 10SEC (0x02) on 0x13 gives 0x11.
		 */
		private void setDelayModeBit(int pos, boolean bitVal) {
			if (bitVal) {
				mDelayMode |= pos;
			} else {
				mDelayMode &= ~pos;
			}
		}

		/**
		 * Same mask rule as setDelayModeBit. For example, disabling AUTO (0x02) on 0x0F gives
		 * 0x0D.
		 */
		private void setFlashModeBit(int pos, boolean bitVal) {
			if (bitVal) {
				mFlashMode |= pos;
			} else {
				mFlashMode &= ~pos;
			}
		}
	}

	/**
	 * Past-mode.
	 */
	public enum PastMode {
		/**
		 * Disable.
		 */
		DISABLE(0),
		/**
		 * Enable.
		 */
		ENABLE(1);

		private final int mValue;

		private PastMode(int value) {
			mValue = value;
		}

		/**
		 * Retrieve the mode to JSON.
		 * @return specified mode (integer)
		 */
		public int jsonValue() {
			return mValue;
		}

		/**
		 * Convert {@link PastMode} from JSON (it's just an integer in JSON).
		 * @param value the value in JSON object
		 * @return converted {@link PastMode} instance
		 */
		public static PastMode fromJson(int value) {
			// Unmatched JSON integers map to DISABLE, the same as an explicit 0.
			for(PastMode pm: values()) {
				if(value == pm.mValue) {
					return pm;
				}
			}

			return DISABLE;
		}
	}

	/**
	 * Zoom-mode.
	 */
	public enum ZoomMode {
		/**
		 * Disable.
		 */
		FAST_DISABLE(0),
		/**
		 * Enable.
		 */
		FAST_ENABLE(1),
		/**
		 * Key disable.
		 */
		KEY_DISABLE(2);

		private final int mValue;

		private ZoomMode(int value) {
			mValue = value;
		}

		/**
		 * Retrieve the mode to JSON.
		 * @return specified mode (integer)
		 */
		public int jsonValue() {
			return mValue;
		}

		/**
		 * Convert {@link ZoomMode} from JSON (it's just an integer in JSON).
		 * @param value the value in JSON object
		 * @return converted {@link ZoomMode} instance
		 */
		public static ZoomMode fromJson(int value) {
			// Unmatched values map to FAST_DISABLE. KEY_DISABLE is returned only for exactly 2.
			for(ZoomMode zm: values()) {
				if(value == zm.mValue) {
					return zm;
				}
			}

			return FAST_DISABLE;
		}
	}

	/**
	 * Bits for self-timer mode enable/disable setting.
	 */
	public static class SelfTimerAvailability {

		/**
		 * no availability
		 */
		public static final int SELFTIMER_AVAILABILITY_NONE = 0x0000;

		/**
		 * Off
		 */
		public static final int SELFTIMER_AVAILABILITY_OFF = 0x0001;

		/**
		 * 10sec
		 */
		public static final int SELFTIMER_AVAILABILITY_10SEC = 0x0002;

		/**
		 * 2sec
		 */
		public static final int SELFTIMER_AVAILABILITY_2SEC = 0x0004;

		/**
		 * Triple
		 */
		public static final int SELFTIMER_AVAILABILITY_TRIPLE = 0x0008;

		/**
		 * 5sec
		 */
		public static final int SELFTIMER_AVAILABILITY_5SEC = 0x0010;

		/**
		 * Get debug string for the specified value.
		 * @param data the self-timer mode bits
		 * @return debug string contain binary value
		 */
		public static String debugString(int data) {
			// Prints bits 3 down to 0, most significant first, always four characters. For
			// example, 0x5 gives "0101".
			StringBuilder text = new StringBuilder();

			for(int i = 3; i >= 0; --i) {
				String bit = String.format("%d", (1 & (data >> i)));

				text.append(bit);
			}

			return text.toString();
		}

		/**
		 * Check whether self-timer : 10-seconds is enable or not
		 * @param respValue the self-timer mode bits
		 * @return true if self-timer : 10-seconds is available
		 */
		public static boolean isEnable10Sec(int respValue) {
			// Tests one mask bit; other bits do not affect the result. For example, 0x12 reports
			// both 10SEC and 5SEC as available.
			return 0 != (respValue & SELFTIMER_AVAILABILITY_10SEC);
		}

		/**
		 * Check whether self-timer : off is enable or not
		 * @param respValue the self-timer mode bits
		 * @return true if self-timer : off is available
		 */
		public static boolean isEnableOff(int respValue) {
			return 0 != (respValue & SELFTIMER_AVAILABILITY_OFF);
		}

		/**
		 * Check whether self-timer : triple is enable or not
		 * @param respValue the self-timer mode bits
		 * @return true if self-timer : triple is available
		 */
		public static boolean isEnableTriple(int respValue) {
			return 0 != (respValue & SELFTIMER_AVAILABILITY_TRIPLE);
		}

		/**
		 * Check whether self-timer : 2-seconds is enable or not
		 * @param respValue the self-timer mode bits
		 * @return true if self-timer : 2-seconds is available
		 */
		public static boolean isEnable2Sec(int respValue) {
			return 0 != (respValue & SELFTIMER_AVAILABILITY_2SEC);
		}

		/**
		 * Check whether self-timer : 5-seconds is enable or not
		 * @param respValue the self-timer mode bits
		 * @return true if self-timer : 5-seconds is available
		 */
		public static boolean isEnable5Sec(int respValue) {
			return 0 != (respValue & SELFTIMER_AVAILABILITY_5SEC);
		}
	}

	/**
	 * Bits for flash bits enable/disable setting.
	 */
	public static class FlashAvailability {

		/**
		 * Empty mask: no flash mode is available. This is the starting value of Modes.mFlashMode.
		 */
		public static final int FLASH_AVAILABILITY_NONE = 0x0000;

		/**
		 * The bit indicates "off" is available.
		 */
		public static final int FLASH_AVAILABILITY_OFF = 0x0001;

		/**
		 * The bit indicates "auto" is available.
		 */
		public static final int FLASH_AVAILABILITY_AUTO = 0x0002;

		/**
		 * The bit indicates "on" is available.
		 */
		public static final int FLASH_AVAILABILITY_ON = 0x0004;

		/**
		 * The bit indicates "red-eye reduction" is available.
		 */
		public static final int FLASH_AVAILABILITY_REDEYEREDUCTION = 0x0008;


		/**
		 * Get debug string for the specified value.
		 * @param data the flash mode bits
		 * @return debug string contain binary value
		 */
		public static String debugString(int data) {
			// Covers all four flash bits, most significant first. For example, OFF|ON (0x5) prints
			// "0101".
			StringBuilder text = new StringBuilder();

			for(int i = 3; i >= 0; --i) {
				String bit = String.format("%d", (1 & (data >> i)));

				text.append(bit);
			}

			return text.toString();
		}

		/**
		 * Check whether flash "auto" is enable or not
		 * @param respValue the flash mode bits
		 * @return true if flash "auto" is available
		 */
		public static boolean isEnableAuto(int respValue) {
			return 0 != (respValue & FLASH_AVAILABILITY_AUTO);
		}

		/**
		 * Check whether flash "off" is enable or not
		 * @param respValue the flash mode bits
		 * @return true if flash "off" is available
		 */
		public static boolean isEnableOff(int respValue) {
			return 0 != (respValue & FLASH_AVAILABILITY_OFF);
		}

		/**
		 * Check whether flash "on" is enable or not
		 * @param respValue the flash mode bits
		 * @return true if flash "on" is available
		 */
		public static boolean isEnableOn(int respValue) {
			return 0 != (respValue & FLASH_AVAILABILITY_ON);
		}

		/**
		 * Check whether flash "red-eye reduction" is enable or not
		 * @param respValue the flash mode bits
		 * @return true if flash "red-eye reduction" is available
		 */
		public static boolean isEnableRedEyeReduction(int respValue) {
			return 0 != (respValue & FLASH_AVAILABILITY_REDEYEREDUCTION);
		}
	}

	/**
	 * Liveview type.
	 */
	public enum LiveviewType {
		/**
		 * Default. The liveview size depends on recording mode of the camera. (Default)
		 */
		DEFAULT(0),
		/**
		 * Still image size. The liveview size depends on still image size of recording mode.
		 * If current mode is movie, this is ignored.
		 */
		STILL(1),
		/**
		 * Movie size. The liveview size depends on movie size of recording mode.
		 * If current mode is still, this is ignored.
		 */
		MOVIE(2);

		private final int mValue;

		private LiveviewType(int value) {
			mValue = value;
		}

		/**
		 * Retrieve the mode to JSON.
		 * @return specified mode (integer)
		 */
		public int jsonValue() {
			return mValue;
		}

		/**
		 * Convert {@link LiveviewType} from JSON (it's just an integer in JSON).
		 * @param value the value in JSON object
		 * @return converted {@link LiveviewType} instance
		 */
		public static LiveviewType fromJson(int value) {
			// Unmatched values map to DEFAULT, so the live-view size follows the recording mode.
			for(LiveviewType lt: values()) {
				if(value == lt.mValue) {
					return lt;
				}
			}

			return DEFAULT;
		}
	}
}
