/*
 * Observer that pushes each non-null photo resource into the public photo grid found inside the
 * given group.
 */
package it.dorrozo.dating.view.user

import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.viewmodel.Resource
import it.dorrozo.dating.view.PhotoAdapter

class PublicPhotosObserver(
    private val group: ViewGroup
) : Observer<Resource<List<Photo>>> {

    override fun onChanged(resource: Resource<List<Photo>>?) {

        resource?.let { optionalData ->

            group.findViewById<RecyclerView>(ViewIds.profilePubPhotosRecView)
                .let {

                    // Nothing happens when PhotoAdapter.from yields null. A resource with no data
                    // submits null from getOrNull.
                    PhotoAdapter.from(it)
                }?.let { adapter ->

                    adapter.submitList(optionalData.getOrNull())
                }
        }
    }
}
