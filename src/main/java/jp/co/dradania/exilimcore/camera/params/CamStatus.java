package jp.co.dradania.exilimcore.camera.params;

import android.util.Log;

import org.json.JSONObject;

/**
 * Camera status.
 */
public class CamStatus {
	/**
	 * Current zoom value.
	 */
	private int mZoom = 0;
	/**
	 * Current self-timer setting value.
	 */
	private SelfTimer mDelay = SelfTimer.OFF;
	/**
	 * Whether the flash is on.
	 */
	private boolean mFlash = false;
	/**
	 * Whether latest thumbnail data exists in the camera.
	 */
	private boolean mLatestThumb = false;
	/**
	 * Whether latest image data exists in the camera.
	 */
	private boolean mLatestImage = false;
	/**
	 * Whether continuous shooting is done.
	 */
	private boolean mContDone = false;
	/**
	 * Message that indicate the camera is busy at the moment.
	 */
	private WaitMsg mWaitMsg = WaitMsg.NONE;

	/**
	 * Whether capture is now enabled or not.
	 */
	private int mCaptureEnable = CAPTURE_ENABLED;

	private static final String TAG = CamStatus.class.getSimpleName();

	private static final int CAPTURE_ENABLED = 1;

	/**
	 * Initialize a instance.
	 */
	public CamStatus() {
		// Capture starts enabled. Only a captureEnable value from the camera other than 1 turns it
		// off.
		mCaptureEnable = CAPTURE_ENABLED;
	}

	/**
	 * Extract the camera status from camera response data.
	 * @param obj JSONObject instance
	 * @return this instance
	 */
	public CamStatus fromJson(JSONObject obj) {
		// Missing keys keep their previous values. An exception, such as a null obj or a
		// non-integer value, stops parsing at that key and keeps the updates made before it.
		try {
			if(obj.has("zoom")) {
				mZoom = obj.getInt("zoom");
			}
			if(obj.has("delay")) {
				mDelay = SelfTimer.fromJson(obj.getInt("delay"));
			}
			if(obj.has("flash")) {
				// Any nonzero integer counts as true, not just 1.
				mFlash = obj.getInt("flash") != 0;
			}
			if(obj.has("latest-thumb")) {
				mLatestThumb = obj.getInt("latest-thumb") != 0;
			}
			if(obj.has("latest-image")) {
				mLatestImage = obj.getInt("latest-image") != 0;
			}
			if(obj.has("cont-done")) {
				mContDone = (obj.getInt("cont-done") != 0);
			}
			if(obj.has("wait-msg")) {
				mWaitMsg = WaitMsg.fromJson(obj.getInt("wait-msg"));
			}
			if(obj.has("captureEnable")) {
				// Kept as the raw integer. isEnableCapture treats only exactly 1 as enabled, so 0,
				// 2 or -1 all mean disabled.
				mCaptureEnable = obj.getInt("captureEnable");
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception caught: " + ex);
		}

		return this;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(this.getClass().getSimpleName()).append("[");
		builder.append("LatestThumb:").append(mLatestThumb).append(", ");
		builder.append("LatestImg:").append(mLatestImage).append(", ");
		builder.append("ContDone:").append(mContDone).append(", ");
		builder.append("WaitMsg:").append(mWaitMsg).append(", ");
		builder.append("CaptureEnable:").append(mCaptureEnable);
		builder.append("]");

		return builder.toString();
	}

	/**
	 * Retrieve the current zoom ratio.
	 * @return current zoom ratio
	 */
	public int getZoom() {
		return mZoom;
	}

	/**
	 * Retrieve self-timer setting value.
	 * @return {@link SelfTimer} value
	 */
	public SelfTimer getDelay() {
		return mDelay;
	}

	/**
	 * Check whether the flash is now enable for the next shooting.
	 * @return true if flash will emit
	 */
	public boolean isFlash() {
		return mFlash;
	}

	/**
	 * Check whether the camera has thumbnail data.
	 * @return true if the camera has thumbnail data.
	 */
	public boolean isEnableLatestThumb() {
		return mLatestThumb;
	}

	/**
	 * Check whether the camera has image data to download.
	 * @return true if the camera has image data
	 */
	public boolean isEnableLatestImage() {
		return mLatestImage;
	}

	/**
	 * Check whether the continuous shooting is stop or not.
	 * @return true if the continuous shooting is stop
	 */
	public boolean isContDone() {
		return mContDone;
	}

	/**
	 * Check whether the camera is busy or not.
	 * @return busy cause of the camera
	 */
	public WaitMsg getWaitMsg() {
		return mWaitMsg;
	}

	/**
	 * Check whether capturing is enabled.
	 *
	 * @return true if capturing is enabled
	 */
	public boolean isEnableCapture() {
		return mCaptureEnable == CAPTURE_ENABLED;
	}

	/**
	 * Check whether the camera has thumbnail and image data.
	 * @return true if the camera has thumbnail and image data
	 */
	public boolean isEnableLatest() {
		// Requires both flags; an image without a thumbnail, or a thumbnail without an image,
		// gives false.
		return isEnableLatestImage() && isEnableLatestThumb();
	}

	/**
	 * Message that indicate the camera is busy at the moment.
	 */
	public enum WaitMsg {
		/**
		 * None. The caemra is not busy.
		 */
		NONE(0),
		/**
		 * The camera is processing image in camera.
		 */
		PROCESSING_IMAGE_IN_CAMERA(1),
		/**
		 * The camera is capturing video.
		 */
		CAPTURING_VIDEO(2),
		/**
		 * The camera is proessing image.
		 */
		PROCESSING_IMAGES(3);

		private final int mValue;

		private WaitMsg(int value) {
			mValue = value;
		}

		/**
		 * Retrieve the message to JSON.
		 * @return specified message (integer)
		 */
		public int jsonValue() {
			return mValue;
		}

		/**
		 * Convert {@link WaitMsg} from JSON (it's just an integer in JSON).
		 * @param value the value in JSON object
		 * @return converted {@link WaitMsg} instance
		 */
		public static WaitMsg fromJson(int value) {
			// Unmatched values map to NONE, which reads as "not busy".
			for(WaitMsg i : values()) {
				if(value == i.mValue) {
					return i;
				}
			}

			return NONE;
		}
	}
}
