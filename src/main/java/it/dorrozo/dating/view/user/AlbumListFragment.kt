/*
 * Shows one album tab's photos in a grid, choosing private or public photos from the position
 * argument. onViewCreated builds a PhotoAdapter whose marker provider flags the current profile
 * photo, and whose clicks open a photo screen with a shared-element transition. It then binds the
 * chosen LiveData both to a ListStateManager, which drives the empty, loading and progress views,
 * and to PhotoListObserver, which submits the list. Changes to the profile photo refresh the
 * adapter through PhotoObserver, so the marker is redrawn.
 */
package it.dorrozo.dating.view.user

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.ActivityNavigatorExtras
import androidx.navigation.NavDirections
import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.selneria.app.R
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.typedef.AlbumMediaType
import it.dorrozo.dating.view.MarkerProvider
import it.dorrozo.dating.view.PhotoAdapter
import it.dorrozo.dating.view.custom.GridSpacingDecoration
import it.dorrozo.dating.view.helpers.ListProgressOverlay
import it.dorrozo.dating.view.helpers.ListStateManager
import it.dorrozo.dating.view.helpers.EmptyStateAdapter
import it.dorrozo.dating.viewmodel.HomeViewModel
import it.dorrozo.dating.viewmodel.AlbumViewModel
import kotlinx.android.synthetic.main.fragment_album_list.*
import org.jetbrains.anko.dip
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class AlbumListFragment : Fragment() {

	companion object {
		/**
		 * The position is stored under "pos", the same key albumType reads back, so the two must
		 * stay in step.
		 */
		fun newInstance(pos: Int): AlbumListFragment {
			return AlbumListFragment().apply {
				arguments = bundleOf(
					"pos" to pos
				)
			}
		}
	}

	/** One loader for each view, bound to that view's lifecycle: set in onViewCreated. */
	private lateinit var imageLoader: ImageLoader

	private val albumViewModel by lazy {
		// Scoped to the parent fragment, so every album tab shares one AlbumViewModel. Lazy, so the
		// parent is only looked up once this fragment is attached.
		requireParentFragment().getViewModel<AlbumViewModel>()
	}

	private val homeViewModel: HomeViewModel by viewModel()

	/**
	 * Without arguments the value falls back to 0 before it is mapped to a media type.
	 */
	private val albumType by lazy {
		AlbumMediaType.fromValue(
			arguments?.getInt("pos") ?: 0
		)
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_album_list, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Koin builds the loader with the view lifecycle owner as its parameter, and it must exist
		// before the adapter is made.
		imageLoader = get { parametersOf(viewLifecycleOwner) }
		val adapter = PhotoAdapter(imageLoader, homeViewModel).apply {
			markerProvider = MarkerIconProvider()
			// The marker provider is set first, so the refresh that PhotoObserver triggers redraws
			// with the current profile marker.
			albumViewModel.profilePhoto.observe(viewLifecycleOwner::getLifecycle, PhotoObserver(this))
			setOnPhotoClick { v, imageView ->
				val photo = this.getPhoto(v, albumRecyclerView) ?: return@setOnPhotoClick

				// The last flag is true only on the private-photos tab.
				val action: NavDirections = UserNavigation.actionToPhoto(
					photo, imageView.transitionName,
					true, albumType == AlbumMediaType.PRIVATE_PHOTOS
				)

				// The clicked image and its transitionName are paired so that the target activity
				// can animate the shared element.
				val extras = ActivityNavigatorExtras(
					ActivityOptionsCompat.makeSceneTransitionAnimation(
						requireActivity(),
						Pair<View, String>(imageView, imageView.transitionName)
					)
				)

				view.findNavController().navigate(action, extras)
			}
		}

		with(albumRecyclerView) {
			setHasFixedSize(true)
			this.adapter = adapter
			// The cast requires the layout to give the RecyclerView a GridLayoutManager; the 4dp
			// gap is converted to pixels.
			addItemDecoration(
				GridSpacingDecoration(
					context.dip(4), (layoutManager as GridLayoutManager).spanCount
				)
			)
		}


		// The root view must be a ConstraintLayout, because the empty view is added to it as a
		// child.
		val emptyView = layoutInflater.inflate(R.layout.view_empty_album, view as ConstraintLayout, false).also {
			view.addView(it)
		}
		// One EmptyStateAdapter fills all three state roles passed to ListStateManager.
		val stateAdapter = EmptyStateAdapter(
			emptyView,
			ListStateManager.createLoadingView(view, albumRecyclerView),
			ListProgressOverlay(view, albumRecyclerView)
		)
		val stateManager = ListStateManager(
			{
				// The count is read lazily on each check and falls back to 0 when no adapter is
				// set.
				this.albumRecyclerView.adapter?.itemCount ?: 0
			}, stateAdapter, stateAdapter, stateAdapter
		)

		val data = when (albumType) {
			AlbumMediaType.PRIVATE_PHOTOS -> albumViewModel.privatePhotos
			AlbumMediaType.PUBLIC_PHOTOS -> albumViewModel.publicPhotos
		}

		// The state manager and the list observer both watch the same LiveData.
		stateManager.bind(adapter, viewLifecycleOwner, data)
		data.observe(
			viewLifecycleOwner::getLifecycle, PhotoListObserver(
				adapter
			)
		)
	}

	// Returns the marker for the photo whose thumbnail file name matches the observed photo.
	inner class MarkerIconProvider : MarkerProvider {
		/**
		 * This stays null until a non-null profile photo arrives; a later null keeps the previous
		 * key.
		 */
		private var thumbKey: String? = null

		private val profilePictureMarker = ContextCompat.getDrawable(requireContext(), R.drawable.profile_picture_marker)

		init {
			albumViewModel.profilePhoto.run {

				this.observe(viewLifecycleOwner, Observer { photo ->
					if (photo != null) {
						// For example, a thumb ending in "/a/b/x.jpg" gives the key "x.jpg".
						thumbKey = photo.thumb.substringAfterLast('/')
					}
				})
			}
		}
		override fun getMarker(photo: Photo): Drawable? {
			val thumb = photo.thumb.substringAfterLast('/')
			// Only the file names are compared, so the same file name under different paths still
			// matches.
			return if (thumbKey == thumb) profilePictureMarker else null
		}
	}
}
