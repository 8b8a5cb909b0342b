/*
 * Keeps an open flag in step with whether the filters fragment exists under its tag, showing or
 * hiding the container and animating the toolbar icon to match. On construction it finds a
 * fragment the FragmentManager restored, sets itself as that fragment's listener and reopens the
 * container. release detaches it again when the view goes.
 */
package it.dorrozo.dating.view.helpers

import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.transition.TransitionManager
import it.dorrozo.dating.view.UserFiltersDialogFragment
import it.dorrozo.dating.view.custom.FilterToolbar

/**
 * Opens and closes the search filters panel (UserFiltersDialogFragment) in [filterContainer] under
 * the filter [toolbar] of a search screen; a panel restored with the screen is taken over.
 */
class FiltersListener(
    private val fragmentManager: FragmentManager,
    private val filterContainer: ViewGroup,
    private val coordinator: ViewGroup,
    private val toolbar: FilterToolbar
) {
    /**
     * Looked up on each read, so it reflects the fragment manager's current contents rather than a
     * cached instance.
     */
    private val panel get() = fragmentManager.findFragmentByTag(TAG) as? UserFiltersDialogFragment
    /**
     * Evaluated once, before init runs; it is true only when a restored fragment is present.
     */
    private var open = panel != null

    init {
        panel?.setFiltersListener(this)
        filterContainer.isVisible = open
        if (open) toolbar.animateIcon(true)
    }

    fun isOpen() = open

    fun toggle() {
        TransitionManager.beginDelayedTransition(coordinator)
        if (open) {
            // The removal commit runs asynchronously, so the closed state is set right away
            // through onFiltersChanged instead of waiting for it.
            panel?.let { fragmentManager.beginTransaction().remove(it).commit() }
            onFiltersChanged()
        } else {
            open = true
            val fragment = UserFiltersDialogFragment().also { it.setFiltersListener(this) }
            // filterContainer needs a view id; the tag lets panel find this fragment again after
            // recreation.
            fragmentManager.beginTransaction().add(filterContainer.id, fragment, TAG).commit()
            filterContainer.isVisible = true
            toolbar.animateIcon(true)
        }
    }

    /** The panel closed itself (a search was made). */
    fun onFiltersChanged() {
        open = false
        filterContainer.isVisible = false
        toolbar.animateIcon(false)
    }

    /** The screen's view is gone: the panel no longer calls back here. */
    fun release() {
        // With no panel present, nothing happens.
        panel?.setFiltersListener(null)
    }

    private companion object {
        const val TAG = "userFilters"
    }
}
