/*
 * Serves as a pull-down header that forwards its refreshing, header-visible and pulled-down state
 * to a PullDownHelper. It starts out invisible and not refreshing. Its height is always the
 * helper's fixedHeight, whatever height the parent asks for.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.selneria.app.R

class ProgressBanner @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), PullDownBanner {

  private val progressHelper = PullDownHelper(this)

  init {
    inflate(context, R.layout.view_progress_header, this)
    visibility = View.INVISIBLE
    setRefreshing(false)
  }

  override fun setRefreshing(refreshing: Boolean) {
    progressHelper.isRefreshing = refreshing
  }

  override fun setHeaderVisible(headerVisible: Boolean) {
    progressHelper.isHeaderVisible = headerVisible
  }

  override fun setPulledDown(pulledDown: Boolean) {
    progressHelper.isHeaderPulledDown = pulledDown
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // The width spec passes through unchanged, while the height spec is replaced by an exact one.
    super.onMeasure(
      widthMeasureSpec, MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY)
    )
  }

  override val fixedHeight: Int
    get() = progressHelper.fixedHeight
}
