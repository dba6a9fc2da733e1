/*
 * Masks a bitmap already drawn on the canvas: DST_IN keeps existing pixels only where the mask is
 * opaque, scaled by the mask's alpha.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

internal object BeforeImgMaskDrawer : (Paint, Canvas, Bitmap) -> Unit {
    override fun invoke(paint: Paint, canvas: Canvas, mask: Bitmap) {
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        canvas.drawBitmap(mask, 0f, 0f, paint)
        // Reset so later draws with this shared paint composite normally.
        paint.xfermode = null
    }
}
