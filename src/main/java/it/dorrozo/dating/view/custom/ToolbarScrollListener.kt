/*
 * Moves a toolbar view up in step with a NestedScrollView's vertical scroll.
 */
package it.dorrozo.dating.view.custom

import android.view.View
import androidx.core.widget.NestedScrollView

/** Scrolls [toolbar] up with the content, until it is out of sight. */
class ToolbarScrollListener(private val toolbar: View) : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Capped at the toolbar's height, so a 300 px scroll with a 56 px toolbar gives -56 and it
        // stops once fully hidden; scrollX is ignored.
        toolbar.translationY = -scrollY.coerceAtMost(toolbar.height).toFloat()
    }
}
