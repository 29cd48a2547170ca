/*
 * Gives Picasso images rounded corners, leaving a transparent margin of the given width around the
 * image.
 */
package sylatro.ua.qfer.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the image's corners by radius pixels, inset by margin.
 */
class RoundedTransformation(private val radius: Int, private val margin: Int) : Transformation {

    /**
     * Paints the source through a shader into a new ARGB_8888 bitmap of the same size. Example: a
     * 100×100 image with margin 4 and radius 10 is filled from 4 to 96 on each axis, with corners
     * of radius 10.
     */
    override fun transform(source: Bitmap): Bitmap {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        Canvas(output).drawRoundRect(RectF(margin.toFloat(), margin.toFloat(),
                (source.width - margin).toFloat(), (source.height - margin).toFloat()),
                radius.toFloat(), radius.toFloat(), paint)
        // Picasso expects the source to be recycled when a transformation returns a new bitmap.
        if (source != output) source.recycle()
        return output
    }

    override fun key(): String = "rounded(radius=$radius, margin=$margin)"
}
