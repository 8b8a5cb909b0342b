/*
 * Draws the standard divider of a vertical list, inset from the left by insetDp converted to
 * pixels.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.graphics.drawable.InsetDrawable
import androidx.recyclerview.widget.DividerItemDecoration
import org.jetbrains.anko.dip

/** The theme's list divider between rows, starting [insetDp] from the start edge (past the avatar). */
class ListDividerDecoration(context: Context, insetDp: Int) : DividerItemDecoration(context, VERTICAL) {
    init {
        // If the theme gives no divider drawable, nothing is wrapped and the decoration keeps its
        // default.
        drawable?.let { setDrawable(InsetDrawable(it, context.dip(insetDp), 0, 0, 0)) }
    }
}
