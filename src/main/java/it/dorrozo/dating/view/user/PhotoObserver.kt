/*
 * Refreshes the whole adapter on every profile-photo change, including a null one.
 */
package it.dorrozo.dating.view.user

import androidx.lifecycle.Observer
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.view.PhotoAdapter

internal class PhotoObserver(private val adapter: PhotoAdapter) : Observer<Photo> {
	override fun onChanged(photo: Photo?) {
		adapter.refresh()
	}
}
