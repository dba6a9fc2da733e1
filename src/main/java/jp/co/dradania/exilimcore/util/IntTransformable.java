/*
 * Exposes an int code that IntTransformableUtil matches enum constants against.
 */
package jp.co.dradania.exilimcore.util;

public interface IntTransformable {
    int intValue();
}
