/*
 * Reads duration, creation date, frame size and rotation from a media file's metadata, using a new
 * MediaMetadataRetriever for each call. Three of the four readers release it in a finally block
 * through releaseRetriever, which absorbs the IOException that release declares.
 */
package jp.co.dradania.exilimcore.util;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.Date;

public class MediaMetadataRetrieverUtil {

	private static final String TAG = MediaMetadataRetrieverUtil.class.getSimpleName();

	// metadata duration in microseconds
	public static long findDurationUs(String mFilePath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		long duration;
		try {
			retriever.setDataSource(mFilePath);
			// A missing key makes extractMetadata return null and parseLong throw
			// NumberFormatException, so the method returns -1; a value of "2500" ms becomes
			// 2500000 µs.
			duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// to microseconds
			duration *= 1000;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			duration = -1;
		} finally {
			releaseRetriever(retriever);
		}
		return duration;
	}

	// creation time from the metadata date (ISO 8601)
	public static Date findCreationTime(String mFilePath){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mFilePath);
			// Only the raw date text is read here; DateFormatUtil does the parsing, and the
			// finally still releases the retriever if that throws.
			return DateFormatUtil.dateFromIso8601(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
		} finally {
			releaseRetriever(retriever);
		}
	}

	/**
	 * Holds the metadata width and height exactly as read, e.g. 1920 and 1080, with no rotation
	 * applied.
	 */
	public static final class VideoSize {
		public final float width;
		public final float height;

		VideoSize(float theWidth, float theHeight) {
			width = theWidth;
			height = theHeight;
		}
	}

	@SuppressLint("NewApi")
	public static VideoSize extractVideoSize(String filePath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(filePath);
		String strWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		// The retriever is released before parsing, so a parse exception from either string cannot
		// skip the release.
		try {
			retriever.release();
		} catch (java.io.IOException e) {
			// declared since API 29; nothing is left to free
		}

		float width = Float.parseFloat(strWidth);
		float height = Float.parseFloat(strHeight);
		return new VideoSize(width, height);
	}

	@SuppressLint("NewApi")
	public static int getOrientationHint(String filePath) {
		int videoOrientation = 0;

		String strOrientation = null;
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(filePath);
			strOrientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			// Rotation is in degrees, so "90" gives 90; a missing or non-numeric value lands in
			// the NumberFormatException branch and leaves the default 0.
			videoOrientation = Integer.parseInt(strOrientation);
		} catch (NumberFormatException e) {
			Log.w(TAG, "METADATA_KEY_VIDEO_ROTATION: \"" + strOrientation + " caught exception: " + e);
		} catch (RuntimeException e) {
			Log.w(TAG, "getOrientationHint(" + filePath + ") caught exception: " + e);
			e.printStackTrace();
		} finally {
			// The null check covers a constructor failure, which leaves retriever unassigned.
			if (retriever != null) {
				releaseRetriever(retriever);
			}
		}
		return videoOrientation;
	}

	private static void releaseRetriever(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (java.io.IOException e) {
			// declared since API 29; nothing is left to free
		}
	}
}
