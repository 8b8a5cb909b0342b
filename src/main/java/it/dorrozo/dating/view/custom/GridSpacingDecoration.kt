package it.dorrozo.dating.view.custom

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of [pxValue] pixels between and around the cells of a grid of [spanCount] columns
 * (0: the columns of the list's GridLayoutManager), and [verticalSpacing] pixels between rows.
 */
class GridSpacingDecoration(
    private val pxValue: Int,
    private val spanCount: Int = 0,
    private val verticalSpacing: Int = pxValue
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val columns = spanCount.takeIf { it > 0 } ?: (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % columns
        outRect.left = pxValue - column * pxValue / columns
        outRect.right = (column + 1) * pxValue / columns
        if (position < columns) outRect.top = verticalSpacing
        outRect.bottom = verticalSpacing
    }
}
