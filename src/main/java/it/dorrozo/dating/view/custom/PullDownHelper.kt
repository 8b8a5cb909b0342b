/*
 * Tracks how far a banner is pulled down as a fraction from 0 to 1 and turns it into the pixel
 * height the banner reads back through fixedHeight. Each change, instant or animated, cancels any
 * running animator and requests a layout so the banner is measured at its new height. The progress
 * bar and visibility properties act directly on the banner's views and leave the fraction alone.
 */
package it.dorrozo.dating.view.custom

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import com.selneria.app.R
import kotlin.math.roundToInt

/**
 * Pull-down state of a top banner: [fixedHeight] goes from 0 (collapsed) to the banner's full
 * height (its layout height, or banner_height) at once or animated. For a progress header it also
 * runs the header's progress bar and shows or hides the header. A banner starts pulled down.
 */
class PullDownHelper(private val view: ViewGroup) {
    private var pulledDown = true
    private var fraction = 1f
    private var animator: ValueAnimator? = null

    /**
     * MATCH_PARENT and WRAP_CONTENT are negative, so those layout heights fall back to
     * banner_height.
     */
    private val fullHeight: Int
        get() = view.layoutParams?.height?.takeIf { it > 0 }
            ?: view.resources.getDimensionPixelSize(R.dimen.banner_height)

    /**
     * Example: a full height of 120 and a fraction of 0.5 give 60.
     */
    val fixedHeight: Int
        get() = (fullHeight * fraction).roundToInt()

    fun isPulledDown() = pulledDown

    fun setPulledDownInstant(pulledDown: Boolean) {
        animator?.cancel()
        this.pulledDown = pulledDown
        fraction = if (pulledDown) 1f else 0f
        view.requestLayout()
    }

    fun setPulledDownAnimated(pulledDown: Boolean) {
        animator?.cancel()
        // The flag switches at once while the height keeps moving, so isPulledDown reports the
        // target.
        this.pulledDown = pulledDown
        // Starts from the current fraction, so reversing during an animation continues from where
        // the banner is.
        animator = ValueAnimator.ofFloat(fraction, if (pulledDown) 1f else 0f).apply {
            duration = 200
            addUpdateListener {
                fraction = it.animatedValue as Float
                view.requestLayout()
            }
            start()
        }
    }

    /**
     * Before the first layout there is nothing on screen to animate, so the height jumps straight
     * to its target.
     */
    fun setPulledDown(pulledDown: Boolean) =
        if (ViewCompat.isLaidOut(view)) setPulledDownAnimated(pulledDown) else setPulledDownInstant(pulledDown)

    var isRefreshing = false
        set(value) {
            field = value
            // INVISIBLE keeps the bar's space, so the header does not shift when refreshing turns
            // on or off.
            view.findViewById<ProgressBar>(R.id.headerProgressBar)?.visibility =
                if (value) View.VISIBLE else View.INVISIBLE
        }

    var isHeaderVisible: Boolean
        get() = view.visibility == View.VISIBLE
        set(value) {
            // INVISIBLE rather than GONE, so the header keeps its space in the layout.
            view.visibility = if (value) View.VISIBLE else View.INVISIBLE
        }

    var isHeaderPulledDown: Boolean
        get() = pulledDown
        set(value) = setPulledDown(value)
}
