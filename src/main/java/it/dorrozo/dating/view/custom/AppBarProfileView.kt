/*
 * An ImageView that draws an optional overlay drawable, read from the overlay XML attribute, on
 * top of its image. The overlay's alpha starts at 0 and is recomputed from the vertical offset of
 * the AppBarLayout assigned to parentAppBarLayout, then applied in onDraw after the image is
 * drawn. The overlay's bounds follow the view's size, either set at construction or kept up to
 * date by BoundsLayoutListener.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds

class AppBarProfileView @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {
	private var overlay: Drawable? = null
	private var overlayAlpha: Int = 0
	
	var parentAppBarLayout: AppBarLayout? = null
		set(value) {
			// A listener is added only for a new non-null layout; one added to an earlier layout
			// stays in place.
			if (value != null && value != field) {
				setAppBarLayout(value)
			}
			field = value
		}
	
	private fun setAppBarLayout(appBar: AppBarLayout) {
		appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, offset ->
			overlay?.let { d ->
				d.mutate()
				val totalScrollRange = layout.totalScrollRange
				// the overlay becomes opaque as the app bar collapses
				overlayAlpha = ((1F - (offset + totalScrollRange).toFloat() / totalScrollRange) * 255F).toInt()
				this@AppBarProfileView.invalidate()
			}
		})
	}
	
	init {
		val customAttr = context.obtainStyledAttributes(
				attrs, StyleableIds.AppBarProfileView, defStyleAttr, 0
		)
		overlay = customAttr.getDrawable(R.styleable.AppBarProfileView_overlay)
		overlay?.let { d ->
			d.alpha = overlayAlpha
			
			if (ViewCompat.isLaidOut(this) && !isLayoutRequested)
				d.setBounds(0, 0, width, height)
			else
				addOnLayoutChangeListener(BoundsLayoutListener(d, this))
		}
		customAttr.recycle()
	}
	
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		overlay?.let { d ->
			d.mutate().alpha = overlayAlpha
			d.draw(canvas)
		}
	}
	
	class BoundsLayoutListener(
			private val drawable: Drawable,
			private val profileView: AppBarProfileView
	) : View.OnLayoutChangeListener {
		override fun onLayoutChange(
				v: View,
				left: Int,
				top: Int,
				right: Int,
				bottom: Int,
				oldLeft: Int,
				oldTop: Int,
				oldRight: Int,
				oldBottom: Int
		) {
			// Bounds in the view's own coordinates, following every size change.
			drawable.setBounds(0, 0, profileView.width, profileView.height)
		}
	}
	
}
