/*
 * A singleton no-argument function object whose invocation has no effect.
 */
package jp.co.dradania.gzeye.ui

internal object TouchedCameraButtonAction : () -> Unit {
    override fun invoke() {
        /* do nothing */
    }
}
