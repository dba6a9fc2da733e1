package jp.co.dradania.exilimcore.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtil {

    /**
     * MediaMetadataRetriever's METADATA_KEY_DATE form first (e.g. "20190102T030405.000Z"), then the
     * extended ISO 8601 forms. All are UTC unless they carry an offset.
     */
    private static final String[] ISO8601_PATTERNS = {
            "yyyyMMdd'T'HHmmss.SSS'Z'",
            "yyyyMMdd'T'HHmmss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
    };

    /** @return the date, or null for null or text in none of the forms */
    public static Date dateFromIso8601(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : ISO8601_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
