/*
 * Submits the photo list to the adapter only for non-null successful resources; loading and error
 * states leave the shown list as it is.
 */
package it.dorrozo.dating.view.user

import androidx.lifecycle.Observer
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.view.PhotoAdapter
import it.dorrozo.dating.viewmodel.Resource

internal class PhotoListObserver(private val adapter: PhotoAdapter) : Observer<Resource<List<Photo>>> {
	override fun onChanged(resource: Resource<List<Photo>>?) {
		if (resource != null && resource.isSuccess()) {
			adapter.submitList(resource.data)
		}
	}
}
