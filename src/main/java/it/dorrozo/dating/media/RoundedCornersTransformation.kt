/*
 * A Picasso transformation that redraws the source through a clamped shader into a rounded
 * rectangle of the same size, leaving the corners transparent. The source bitmap is recycled once
 * it has been drawn. The key carries the radius, so each radius is cached separately.
 */
package it.dorrozo.dating.media

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso3.RequestHandler
import com.squareup.picasso3.Transformation

/** Draws a picture with its corners rounded by [radius] pixels. */
class RoundedCornersTransformation(private val radius: Int) : Transformation {

    override fun transform(source: RequestHandler.Result.Bitmap): RequestHandler.Result.Bitmap {
        val bitmap = source.bitmap
        // ARGB_8888 gives the output an alpha channel, which lets the cut corners stay
        // transparent.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        Canvas(output).drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        // From here on the source is unusable, and only output is handed back.
        bitmap.recycle()
        return RequestHandler.Result.Bitmap(output, source.loadedFrom, source.exifRotation)
    }

    override fun key() = "rounded($radius)"
}
