/*
 * Covers its area with a tinted background and an indeterminate progress spinner centred in it.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.selneria.app.R

internal class ProgressOverlayView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
  init {
    setBackgroundColor(ContextCompat.getColor(context, R.color.progress_overlay_background))
    // Takes the touches, so the controls under it cannot be used while it shows.
    isClickable = true

    // The spinner uses wrap-content size, so it keeps its default dimensions in the middle of the
    // overlay.
    val progressBar = ProgressBar(context).apply {
      layoutParams = LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
      ).also {
        it.gravity = Gravity.CENTER
      }
      isIndeterminate = true
    }

    addView(progressBar)
  }
}
