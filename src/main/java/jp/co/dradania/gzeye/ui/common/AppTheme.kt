/*
 * Derives one colour from a drawable resource by loading it into a temporary ImageView and reading
 * the top-left pixel of its bitmap.
 */
package jp.co.dradania.gzeye.ui.common

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

import jp.co.dradania.gzeye.R

/**
 * AppTheme
 */
class AppTheme {
    companion object {
        fun getBitmapColor(imageView: ImageView) : Int {
            // The cast throws if the drawable is not a BitmapDrawable, and the pixel at (0, 0)
            // stands for the whole image.
            val bitmap = (imageView.drawable as BitmapDrawable).bitmap
            return bitmap.getPixel(0, 0)
        }

        fun getAppThemeColor(context: Context) : Int {
            val backgroundImage = ImageView(context)
            backgroundImage.setImageResource(R.drawable.movie_bar)
            val color = getBitmapColor(backgroundImage)
            // 解放
            backgroundImage.setImageDrawable(null)
            return color
        }
    }
}
