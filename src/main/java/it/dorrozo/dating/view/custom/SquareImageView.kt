/*
 * An image view that always measures square. It keeps the smaller of the two dimensions that the
 * normal AppCompat measure pass computed.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

class SquareImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // For example, a measured 400×250 becomes 250×250, whatever the drawable's aspect ratio
        // is.
        val size = min(measuredWidth, measuredHeight)
        setMeasuredDimension(size, size)
    }
}
