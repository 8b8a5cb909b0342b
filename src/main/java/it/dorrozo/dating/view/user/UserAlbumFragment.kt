/*
 * Shows the user's album as tabbed pages, one per AlbumMediaType, with a floating button whose
 * icon follows the selected tab and which opens a menu to take a picture or pick one from the
 * gallery. The picker and camera are started through MediaRepository. The chosen photo comes back
 * on the repository's photo LiveData, whose observer starts an upload through AlbumViewModel. The
 * upload shows a progress banner, then a snackbar on success, or an error dialog with a retry on
 * PhotoUploadException. The menu controller exists only between the view's first layout and
 * onDestroyView, so every use of it is null-safe.
 */
package it.dorrozo.dating.view.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.selneria.app.R
import androidx.core.view.ViewCompat
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.media.LocalPhoto
import it.dorrozo.dating.media.MediaRepository
import it.dorrozo.dating.media.PhotoUploader.Companion as PhotoErrorDialog
import it.dorrozo.dating.media.PhotoUploadException
import it.dorrozo.dating.model.typedef.AlbumMediaType
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.util.showSnackbar
import it.dorrozo.dating.view.ViewAnimations
import it.dorrozo.dating.view.custom.AlbumFabMenuView
import it.dorrozo.dating.view.custom.ProgressBanner
import it.dorrozo.dating.view.custom.banner.hideProgress
import it.dorrozo.dating.view.custom.banner.showProgress
import it.dorrozo.dating.view.helpers.FabMenuController
import it.dorrozo.dating.viewmodel.AlbumViewModel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class UserAlbumFragment : Fragment(R.layout.fragment_user_album) {

    /**
     * Resolved through Koin on first use. NONE mode means no locking, so the first access must not
     * race between threads; every access here happens in fragment callbacks or in coroutines on
     * the view's lifecycle scope.
     */
    private val mediaRepositoryLazy = lazy(LazyThreadSafetyMode.NONE) {
        get<MediaRepository>()
    }

    /**
     * Null until the view has been laid out, and null again after onDestroyView.
     */
    private var fabMenu: FabMenuController? = null
    private val albumViewModelLazy = lazy(LazyThreadSafetyMode.NONE) { getViewModel<AlbumViewModel>() }

    private val mediaRepository: MediaRepository
        get() = mediaRepositoryLazy.value

    private val albumViewModel: AlbumViewModel
        get() = albumViewModelLazy.value

    /**
     * Shows the progress banner, refreshes, then hides the banner. A PhotoUploadException from
     * the refresh is logged (the lists tell the failure) and the banner is still hidden.
     */
    private fun refreshPhoto() {
        // The block is suspended while the view is below STARTED, and its scope is cancelled with
        // the view, so requireView is only reached while the view exists.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {

            try {
                showProgress(requireView().findViewById<ProgressBanner>(ViewIds.progressHeader))

                albumViewModel.refresh()
            } catch (e: PhotoUploadException) {
                Timber.e(e)
            }

            try {
                hideProgress(
                    requireView().findViewById<ProgressBanner>(
                        ViewIds.progressHeader
                    )
                )
            } catch (e: PhotoUploadException) {
                return@launchWhenStarted
            }


        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("onDestroyView: $this")
        // Drops the controller, which holds views from the destroyed hierarchy; the next
        // onViewCreated builds a new one.
        fabMenu = null
    }

    override fun onPause() {
        // Closes an open menu when the fragment leaves the foreground.
        fabMenu?.collapse(false)
        super.onPause()
    }

    private fun uploadPhoto(photo: LocalPhoto) {
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {

            try {
                showProgress(requireView().findViewById<ProgressBanner>(ViewIds.progressHeader))
                albumViewModel.upload(photo)
                // Reached only after upload returns without throwing, so the snackbar means the
                // upload succeeded.
                showSnackbar(
                    requireView().findViewById<CoordinatorLayout>(ViewIds.albumCoordinator),
                    getString(R.string.album_uploading_photo_complete)
                )
                hideProgress(
                    requireView().findViewById<ProgressBanner>(
                        ViewIds.progressHeader
                    )
                )
            } catch (e: PhotoUploadException) {
                // Failure path: the banner is hidden before the dialog opens, so the dialog never
                // sits over a running progress banner.
                hideProgress(
                    requireView().findViewById<ProgressBanner>(
                        ViewIds.progressHeader
                    )
                )

                Timber.e(e)

                // The retry action calls uploadPhoto again with the same photo, so each retry
                // launches a new coroutine and repeats the whole flow.
                PhotoErrorDialog.errorAlert(requireContext(), e.errorCode) {
                    uploadPhoto(photo)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Toolbar>(ViewIds.albumToolbar).apply {
            ToolbarUtils.setupToolbar(this)
        }
        view.findViewById<ViewPager>(ViewIds.albumViewPager).apply {
            // Uses childFragmentManager so the list pages are nested in this fragment and go away
            // with it.
            adapter = AlbumPagerAdapter(requireContext(), childFragmentManager)
        }
        view.findViewById<TabLayout>(ViewIds.albumTabLayout).apply {
            // With three media types the tabs scroll; with two or fewer they share the width in
            // fixed mode.
            tabMode =
                if (AlbumMediaType.values().size > 2) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED
        }
        view.findViewById<TabLayout>(ViewIds.albumTabLayout)
            .setupWithViewPager(view.findViewById(ViewIds.albumViewPager))

        view.findViewById<ViewPager>(ViewIds.albumViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // The user started dragging the pager
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Dragging to another page closes the menu so it doesn't stay open over the
                    // wrong tab.
                    fabMenu?.collapse()
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) = Unit

            override fun onPageSelected(position: Int) {
                val type = AlbumMediaType.fromPosition(position)

                val fab = view.findViewById<FloatingActionButton>(ViewIds.albumFab)
                // The tag holds the selected page index on the button itself.
                fab.tag = position

                // Fades the button out, swaps the icon for the new tab's type, then fades it back
                // in.
                ViewAnimations.disappearAnimator(view.findViewById<FloatingActionButton>(ViewIds.albumFab)).withEndAction {
                    // If the fragment was detached before the fade-out ends, context is null and
                    // the icon is left unchanged.
                    val context = this@UserAlbumFragment.context ?: return@withEndAction
                    val fab = view.findViewById<FloatingActionButton>(ViewIds.albumFab)
                    fab.setImageDrawable(
                        context.resources.getDrawable(
                            type.iconRes,
                            context.theme
                        )
                    )
                    ViewAnimations.appearAnimator(view.findViewById<FloatingActionButton>(ViewIds.albumFab)).start()
                }.start()
            }
        })

        // When the view is already laid out the controller is built now. Otherwise it waits for
        // the first layout pass, and the listener removes itself so only one controller is built.
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            fabMenu = FabMenuController(
                button = view.findViewById<FloatingActionButton>(ViewIds.albumFab),
                container = requireView().findViewById<AlbumFabMenuView>(ViewIds.fabMenuView),
                takePicture = this::takeNewPicture,
                openGallery = this::openGallery
            )
        } else {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    fabMenu = FabMenuController(
                        button = requireView().findViewById<FloatingActionButton>(ViewIds.albumFab),
                        container = requireView().findViewById<AlbumFabMenuView>(ViewIds.fabMenuView),
                        takePicture = this@UserAlbumFragment::takeNewPicture,
                        openGallery = this@UserAlbumFragment::openGallery
                    )
                }
            })
        }

        // Tied to the view's lifecycle. Observation stops with the view, and a recreated view
        // registers afresh instead of stacking observers.
        // A photo picked before this view was made was handled by the view before it.
        val earlier = mediaRepository.photo.value
        mediaRepository.photo.observe(viewLifecycleOwner, object : Observer<LocalPhoto> {
            override fun onChanged(photo: LocalPhoto?) {
                // On registration LiveData delivers its current value at once; the identity check
                // drops that replay, so only a photo set after this point starts an upload. Null
                // values are ignored.
                if (photo != null && photo !== earlier) {
                    uploadPhoto(photo)
                }
            }
        })

        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    requireView().findViewById<ViewPager>(ViewIds.albumViewPager).apply {
                        // A fresh adapter builds new page fragments, so each list reloads.
                        adapter = AlbumPagerAdapter(requireContext(), childFragmentManager)
                    }

                    this@UserAlbumFragment.refreshPhoto()

                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).apply {
                        // Cleared at once, because refreshPhoto runs in a coroutine and shows its
                        // own progress banner.
                        isRefreshing = false
                    }
                }
            })

        // Refreshes once each time the view is created.
        refreshPhoto()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("onActivityResult")
        // The repository gets the first chance at the result; only when it returns false does the
        // default handling run.
        if (!mediaRepository.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun openGallery(type: AlbumMediaType) {
        // Runs in the view's lifecycle scope, so it is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            mediaRepository.startPickPhotoActivity(this@UserAlbumFragment, type)
        }
    }

    private fun takeNewPicture(type: AlbumMediaType) {
        viewLifecycleOwner.lifecycleScope.launch {
            mediaRepository.startNewPhotoActivity(this@UserAlbumFragment, type)
        }
    }

    /**
     * One page per AlbumMediaType. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible
     * page is resumed; the others stop at STARTED.
     */
    private class AlbumPagerAdapter(
        private val context: Context,
        fragmentManager: FragmentManager
    ) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return AlbumMediaType.values().size
        }

        override fun getItem(position: Int): Fragment {
            // The page index is passed to the list fragment, which is the same index that
            // fromPosition maps to a type for the tab title.
            return AlbumListFragment.newInstance(position)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            val type = AlbumMediaType.fromPosition(position)
            return context.getString(type.titleRes)
        }
    }
}
