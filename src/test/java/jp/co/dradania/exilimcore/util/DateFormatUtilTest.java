/*
 * Checks DateFormatUtil.dateFromIso8601 on the compact retriever form, on an extended form with a
 * zone offset, and on text that matches none of its patterns.
 */
package jp.co.dradania.exilimcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateFormatUtilTest {

    @Test
    public void parsesRetrieverAndExtendedFormsOnly() {
        // 2019-01-02 03:04:05 UTC
        long expected = 1546398245000L;
        // MediaMetadataRetriever.METADATA_KEY_DATE form
        assertEquals(expected, DateFormatUtil.dateFromIso8601("20190102T030405.000Z").getTime());
        // The +09:00 offset is applied, so this is the same instant as the UTC value above.
        assertEquals(expected, DateFormatUtil.dateFromIso8601("2019-01-02T12:04:05+09:00").getTime());
        // Slashes and a space match none of the patterns, so null is returned rather than an
        // exception.
        assertNull(DateFormatUtil.dateFromIso8601("2019/01/02 03:04:05"));
    }
}
