/*
 * Clips an image view to the oval that fills its bounds, so a square view shows a circle; applyTo
 * installs the shared provider and turns clipping on.
 */
package it.dorrozo.dating.media

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView

/** Shows a picture set on an image view (the chat avatar) clipped to a circle. */
object CircleOutline {
    /**
     * One provider serves every view; it reads width and height at each outline query, so a
     * resized view still gets a full oval.
     */
    private val circle = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
    }

    fun applyTo(view: ImageView) {
        view.outlineProvider = circle
        // Without clipToOutline the outline would only shape the shadow, not the drawn picture.
        view.clipToOutline = true
    }
}
