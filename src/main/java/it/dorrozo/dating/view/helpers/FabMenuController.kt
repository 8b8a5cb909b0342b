/*
 * Wires a floating button to toggle a menu container with an animated layout transition, and wires
 * each menu item to collapse the menu before invoking its callback. The callback receives the
 * media type derived from the button's tag. The tag is read on every click, so changing it later
 * changes which album type the callbacks receive.
 */
package it.dorrozo.dating.view.helpers

import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.transition.TransitionManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.selneria.app.R
import it.dorrozo.dating.model.typedef.AlbumMediaType
import it.dorrozo.dating.view.custom.AlbumFabMenuView

/**
 * The album's add button and its menu ([container]): the button opens and closes the menu, whose
 * items take a picture or open the gallery for the album of the page shown (its position is the
 * button's tag).
 */
class FabMenuController(
    private val button: FloatingActionButton,
    private val container: AlbumFabMenuView,
    takePicture: (AlbumMediaType) -> Unit,
    openGallery: (AlbumMediaType) -> Unit
) {
    /**
     * A missing tag or a tag that isn't an Int counts as position 0.
     */
    private val type get() = AlbumMediaType.fromPosition(button.tag as? Int ?: 0)

    init {
        container.isVisible = false
        button.setOnClickListener { if (container.isVisible) collapse() else expand() }
        // Both ids must be found in the container, or the constructor throws.
        container.findCachedView(R.id.fabMenuTakePicture)!!.setOnClickListener { collapse(); takePicture(type) }
        container.findCachedView(R.id.fabMenuOpenGallery)!!.setOnClickListener { collapse(); openGallery(type) }
    }

    private fun expand() {
        // The transition runs on the parent, so the menu appearing and any siblings moving are
        // animated together.
        TransitionManager.beginDelayedTransition(container.parent as ViewGroup)
        container.isVisible = true
    }

    /**
     * animate = false hides the menu at once, with no transition.
     */
    fun collapse(animate: Boolean = true) {
        if (animate) TransitionManager.beginDelayedTransition(container.parent as ViewGroup)
        container.isVisible = false
    }
}
