/*
 * Reports whether the device has an encoder that accepts a given MIME type, walking the codec list
 * on each call. On Lollipop and later it reads the regular codec list as one array; earlier
 * releases are indexed codec by codec. Both branches apply the same encoder filter and exact
 * string match.
 */
package jp.co.dradania.exilimcore.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

public class MediaCodecListUtil {

	@SuppressWarnings("deprecation")
	public static boolean isExists(String mimeType) {

		boolean isExists = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			MediaCodecList mediaCodeList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
			MediaCodecInfo[] infos = mediaCodeList.getCodecInfos();

			for (MediaCodecInfo info : infos) {

				// Decoders are skipped, so a type that only a decoder handles gives false.
				if (!info.isEncoder()) {
					continue;
				}

				final String[] supportTypes = info.getSupportedTypes();
				for (final String type : supportTypes) {
					// The comparison is case-sensitive, so "video/avc" does not match "VIDEO/AVC".
					if (type.equals(mimeType)) {
						isExists = true;
						break;
					}
				}
			}
		} else {

			int MAX_INFOS = MediaCodecList.getCodecCount();

			for (int i = 0; i < MAX_INFOS; i++) {

				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

				if (!info.isEncoder()) {
					continue;
				}

				final String[] supportTypes = info.getSupportedTypes();
				for (final String type : supportTypes) {
					if (type.equals(mimeType)) {
						isExists = true;
						break;
					}
				}
			}
		}

		return isExists;
	}
}
