/*
 * Each method gets the start position and count of the changed range. The bodies are empty, so an
 * event that isn't overridden is ignored.
 */
package it.dorrozo.dating.util

import androidx.paging.PagedList

/** A PagedList callback that does nothing; override the changes you follow. */
open class UpdateCallback : PagedList.Callback() {
    override fun onChanged(position: Int, count: Int) {}
    override fun onInserted(position: Int, count: Int) {}
    override fun onRemoved(position: Int, count: Int) {}
}
