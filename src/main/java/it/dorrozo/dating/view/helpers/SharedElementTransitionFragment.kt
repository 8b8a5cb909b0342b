/*
 * Base fragment that resumes a postponed enter transition from onCreateView when its arguments
 * carry a true "sharedElement" flag, and removes that flag again on detach.
 */
package it.dorrozo.dating.view.helpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class SharedElementTransitionFragment : Fragment() {
    private var viewCache: HashMap<Int, View>? = null

    private fun maybeStartPostponedTransition(fragment: Fragment) {
        if (isSharedElement()) {
            fragment.startPostponedEnterTransition()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.maybeStartPostponedTransition(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDetach() {
        // Removing the flag means a later reattach of this same instance reads false and no longer
        // starts the postponed transition.
        arguments?.remove("sharedElement")
        super.onDetach()
    }

    fun isSharedElement(): Boolean {
        // A missing key yields false from getBoolean, and null arguments fall back to false.
        return arguments?.getBoolean("sharedElement") ?: false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }
}
