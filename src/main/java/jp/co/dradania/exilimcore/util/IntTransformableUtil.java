/*
 * Looks up an enum constant by its int code. It returns null when none matches, and the last
 * matching constant in declaration order when several share a code.
 */
package jp.co.dradania.exilimcore.util;

public class IntTransformableUtil {

    public static <T extends Enum<T> & IntTransformable> T formInt(final Class<T> clazz, final int intValue) {
        T result = null;

        T[] values = clazz.getEnumConstants();
        if (values != null) {
            for (T value : values) {
                if (intValue == value.intValue()) {
                    result = value;
                }
            }
        }

        return result;
    }
}
