/*
 * Computes per-cell offsets so every column ends up the same width and every gap equals spacingPx.
 */
package it.dorrozo.dating.view.custom

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The same [spacingPx] between the cells of a grid of [spanCount] columns and around it. */
class GridSpacingDecoration(private val spacingPx: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Uses the grid's own span index when the layout params carry one, and position modulo
        // spanCount otherwise.
        val column = (view.layoutParams as? GridLayoutManager.LayoutParams)?.spanIndex ?: (position % spanCount)
        // Example: spacing 12 with 3 columns gives column 0 left 12 and right 4, column 1 left 8
        // and right 8, column 2 left 4 and right 12. Each inner gap is then 4 + 8 = 12.
        outRect.left = spacingPx - column * spacingPx / spanCount
        outRect.right = (column + 1) * spacingPx / spanCount
        // Only the first row gets a top offset; every row gets a bottom one.
        outRect.top = if (position in 0 until spanCount) spacingPx else 0
        outRect.bottom = spacingPx
    }
}
