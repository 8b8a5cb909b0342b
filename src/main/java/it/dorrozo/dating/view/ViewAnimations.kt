/*
 * Builds 150 ms scale-and-fade animators for showing or hiding a view.
 */
package it.dorrozo.dating.view

import android.view.View
import android.view.ViewPropertyAnimator

/** Small pop-in and pop-out animations of a view (scale and fade). */
object ViewAnimations {
    fun appearAnimator(view: View): ViewPropertyAnimator {
        // Reset first so the pop-in always grows from nothing, even on a view already showing.
        view.alpha = 0f
        view.scaleX = 0f
        view.scaleY = 0f
        return view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150)
    }

    /**
     * Leaves the view transparent and shrunk, but not GONE, so it keeps its layout space.
     */
    fun disappearAnimator(view: View): ViewPropertyAnimator =
        view.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(150)
}
