/*
 * A button that swaps its label for an indeterminate spinner while loading. The spinner is not a
 * child of the button. It is a sibling that is added to the parent ConstraintLayout on attach and
 * constrained on all four sides to the button's id, so it sits centred over the button. The width
 * measured while the button is idle keeps the button from shrinking once its text is cleared.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds
import org.jetbrains.anko.dip

class ProgressButton @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr) {

  private val progressBar = ProgressBar(context)
  private var originalText: CharSequence = ""
  private var loading = false
  private var minWidth = ViewGroup.LayoutParams.WRAP_CONTENT

  init {
    progressBar.isIndeterminate = true
    ConstraintLayout.LayoutParams(context.dip(24), context.dip(24))
      .let {
        // Uses the id the button has at construction. If the id changes later, the constraints
        // still point at the old one.
        it.topToTop = id
        it.bottomToBottom = id
        it.leftToLeft = id
        it.rightToRight = id
        progressBar.layoutParams = it
      }

    progressBar.visibility = View.INVISIBLE

    context.obtainStyledAttributes(
      attrs, StyleableIds.ProgressButton, defStyleAttr, 0
    ).let { attributes ->
      attributes.getColor(R.styleable.ProgressButton_progressColor, Color.TRANSPARENT)
        .also { color ->
          if (color != Color.TRANSPARENT) {
            progressBar.indeterminateTintList = ColorStateList.valueOf(color)
          } else {
            // Without a progressColor, the spinner follows the button's text colours.
            progressBar.indeterminateTintList = textColors
          }
        }
      attributes.recycle()
    }

    // Keep the progress bar drawn above the button
    if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
      progressBar.elevation = elevation + 0.1f
    } else {
      addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
          // Runs only once, because the listener removes itself on the first layout.
          v.removeOnLayoutChangeListener(this)
          progressBar.elevation = elevation + 0.1f
        }
      })
    }
  }

  fun startLoading() {
    // The guard makes repeated calls harmless. Without it, a second call would save the already
    // emptied text as originalText.
    if (!loading) {
      // Applies the width from the last idle measure, for example 120px, so the emptied button
      // stays 120px wide.
      setMinWidth(minWidth)
      isClickable = false
      originalText = text
      text = ""
      progressBar.visibility = View.VISIBLE
      loading = true
    }
  }

  fun stopLoading() {
    if (loading) {
      progressBar.visibility = View.INVISIBLE
      text = originalText
      isClickable = true
      loading = false
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    if (progressBar.parent == null) {
      // Any other parent throws, because the constraints only work inside a ConstraintLayout.
      val constraintParent = parent as? ConstraintLayout
        ?: throw IllegalStateException("Il layout parent deve essere un ConstraintLayout")
      constraintParent.addView(progressBar)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    if (!loading) {
      // Only idle widths are recorded, so the narrower measure with empty text never becomes the
      // minimum.
      minWidth = measuredWidth
    }
  }
}
