/*
 * Shows one album photo full screen with a shared-element enter transition and lets the user act
 * on it from the options menu. onCreate postpones the transition, and prepareUi starts a preload
 * of the original image. It also puts a thumbnail or a locked drawable in place and only then
 * resumes the transition. When the transition ends, the full-size image is loaded once the preload
 * job has finished. Menu actions go to PhotoViewModel, and its actionResult LiveData drives
 * PhotoStateObserver, which toggles the progress bar, shows snackbars and rebuilds the menu.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import android.transition.Transition
import android.transition.TransitionInflater
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.navArgs
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.media.ImageRequestBuilder
import it.dorrozo.dating.media.onError
import it.dorrozo.dating.model.typedef.AlbumMediaType
import it.dorrozo.dating.util.showErrorSnackbar
import it.dorrozo.dating.util.showSnackbar
import it.dorrozo.dating.viewmodel.HomeViewModel
import it.dorrozo.dating.viewmodel.PhotoViewModel
import it.dorrozo.dating.viewmodel.PhotoViewModel.PhotoAction
import it.dorrozo.dating.viewmodel.Resource
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber
import java.io.IOException
import kotlin.coroutines.resume

class FullSizePhotoActivity : AppCompatActivity() {

    /**
     * The loader is resolved through Koin with this activity as its parameter.
     */
    private val mediaLoader: ImageLoader by inject { parametersOf(this) }

    /**
     * Created lazily with the navigation args as its parameter, so the first access must come
     * after the intent is available, which prepareUi ensures.
     */
    private val photoViewModel: PhotoViewModel by viewModel { parametersOf(args) }

    private val args: FullSizePhotoArgs by navArgs()

    private val homeViewModel: HomeViewModel by viewModel()

    /**
     * Holds the preload coroutine so that onEnterTransitionEnd can wait for it before asking for
     * the full-size image.
     */
    private var prepareJob: Job? = null

    /**
     * Lazily allocated by findCachedView. No entry is ever removed, which works because
     * setContentView runs once, before the first lookup.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Drops the return transition and the image's transition name, so finishing no longer pairs
     * this image with a shared element on the way back.
     */
    private fun clearSharedTransitions() {
        window?.sharedElementReturnTransition = null
        (findCachedView(ViewIds.ivFullSizePhoto) as ImageView).transitionName = null
    }

    /**
     * A status of -1 skips network loading and shows the same gender-dependent drawable that
     * loadInitialThumbPlaceholder uses. Any other status loads the original URL into the image
     * view.
     */
    private fun loadFullSizePhoto() {
        args.media.let { item ->
            val requestMaker: (ImageRequestBuilder) -> Unit = {
                it.noPlaceholder()
                it.onError { e ->
                    showLoadError(e)
                }
            }
            if (item.status != -1) {
                mediaLoader.load(item.original, findCachedView(ViewIds.ivFullSizePhoto) as ImageView, requestMaker)
            } else {
                (findCachedView(ViewIds.ivFullSizePhoto) as ImageView).setImageResource(
                    when (homeViewModel.gender) {
                        // A gender of 2 picks the _f drawable, and every other value, including
                        // unknown ones, falls back to _m.
                        2 -> R.drawable.ic_photo_locked_f
                        else -> R.drawable.ic_photo_locked_m
                    }
                )
            }
        }
    }

    /**
     * The throwable is not inspected, so every load failure shows the same fixed message.
     */
    private fun showLoadError(error: Throwable) {
        val rootView = findCachedView(ViewIds.fullSizePhotoRoot) as ConstraintLayout
        val message = getString(R.string.photo_full_size_error)
        showErrorSnackbar(rootView, message)
    }

    private fun onEnterTransitionEnd() {
        Timber.tag("Picasso").d("onTransitionEnd")
        // Launching in lifecycleScope lets join suspend, and it cancels the wait if the activity
        // is destroyed first.
        lifecycleScope.launch {
            prepareJob?.join()
            loadFullSizePhoto()
        }
    }

    /**
     * Order matters here. The transition name must be set before startPostponedEnterTransition
     * runs so the shared element can match this image view.
     */
    private fun prepareUi() {
        setSupportActionBar(findCachedView(ViewIds.viewPhotoTopToolbar) as Toolbar?)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }
        (findCachedView(ViewIds.ivFullSizePhoto) as ImageView).transitionName = args.transitionName
        photoViewModel.actionResult.observe(this, PhotoStateObserver())
        updateProfileFlag()
        // The preload runs alongside the thumbnail coroutine below, and neither waits for the
        // other.
        prepareJob = lifecycleScope.launch {
            preloadFullSizePhoto()
        }
        // The transition resumes only after the thumbnail or locked drawable is set. If the
        // thumbnail load throws an IOException, the catch in loadInitialThumbPlaceholder still
        // lets this line run.
        lifecycleScope.launch {
            loadInitialThumbPlaceholder()
            startPostponedEnterTransition()
        }
    }

    private fun updateProfileFlag() {
        (findCachedView(ViewIds.groupProfilePicFlag) as Group).visibility = if (photoViewModel.isProfilePicture) View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishAfterTransition()
    }

    /**
     * The theme is applied before setContentView so the layout inflates with the dark overlay. The
     * move transition gets the platform's short animation duration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.ThemeOverlay_MaterialComponents_Dark)
        setContentView(R.layout.activity_full_size_photo)
        val enterTransition = TransitionInflater.from(this).inflateTransition(android.R.transition.move)
        enterTransition.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        enterTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}

            override fun onTransitionStart(transition: Transition) {}

            override fun onTransitionCancel(transition: Transition) {}

            override fun onTransitionEnd(transition: Transition) {
                onEnterTransitionEnd()
            }
        })
        window.sharedElementEnterTransition = enterTransition
        // The transition is postponed before prepareUi so the animation waits until the
        // placeholder image is set.
        postponeEnterTransition()
        prepareUi()
    }

    /**
     * Own photos get the album menu and everyone else gets the default one. For an own, private
     * photo that is not the profile picture, the visibility item becomes "make public",
     * set-as-profile is removed and delete stays. A profile picture loses set-as-profile,
     * visibility and delete.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (photoViewModel.isOwnPhoto) {
            menuInflater.inflate(R.menu.photo_album_actions, menu)
            if (photoViewModel.isPrivate) {
                menu.findItem(R.id.menu_change_photo_visibility).also {
                    it.setIcon(R.drawable.ic_lock_open_24dp)
                    it.setTitle(R.string.photo_make_public)
                }
                menu.removeItem(R.id.menu_set_as_profile_picture)
            }
            if (photoViewModel.isProfilePicture) {
                menu.removeItem(R.id.menu_set_as_profile_picture)
                menu.removeItem(R.id.menu_change_photo_visibility)
                menu.removeItem(R.id.menu_delete_photo)
            }
        } else {
            menuInflater.inflate(R.menu.photo_default_actions, menu)
        }
        return true
    }

    /**
     * Handled items return true. Any other id is passed to the superclass and its result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_change_photo_visibility -> {
                val album = when {
                    // Picks the album opposite to the photo's current one as the move target.
                    photoViewModel.isPrivate -> AlbumMediaType.PUBLIC_PHOTOS
                    else -> AlbumMediaType.PRIVATE_PHOTOS
                }
                photoViewModel.changeVisibility(album)
            }
            R.id.menu_delete_photo -> {
                // Deleting needs confirmation, and only the positive button calls deletePhoto. The
                // builder wraps the activity in AppTheme, so the dialog's styling does not depend
                // on the dark theme set in onCreate.
                AlertDialog.Builder(
                    ContextThemeWrapper(this, R.style.AppTheme),
                    R.style.ThemeOverlay_MaterialComponents_Dialog_Alert
                ).also {
                    it.setMessage(R.string.photo_remove_confirm)
                    it.setPositiveButton(android.R.string.yes) { _, _ -> photoViewModel.deletePhoto() }
                    it.setNegativeButton(android.R.string.no, null)
                }.show()
            }
            R.id.menu_set_as_profile_picture -> {
                photoViewModel.setAsProfilePicture()
            }
            R.id.menu_report_picture -> {
                photoViewModel.reportPicture()
            }
            // The toolbar's up arrow goes through onBackPressed, so it exits the same way as the
            // back key.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Written as an expression-bodied try, so an IOException from fetching the thumbnail is only
     * logged and the image view keeps whatever it had.
     */
    private suspend fun loadInitialThumbPlaceholder() = try {
        val media = args.media
        if (media.status == -1) {
            (findCachedView(ViewIds.ivFullSizePhoto) as ImageView).setImageResource(
                when (homeViewModel.gender) {
                    2 -> R.drawable.ic_photo_locked_f
                    else -> R.drawable.ic_photo_locked_m
                }
            )
        } else {
            val thumbBitmap = mediaLoader.get(media.thumb)
            (findCachedView(ViewIds.ivFullSizePhoto) as ImageView).setImageBitmap(thumbBitmap)
        }
    } catch (e: IOException) {
        Timber.e(e)
    }

    /**
     * Turns the callback-based fetch into a suspension. The coroutine resumes only when fetch
     * invokes its callback, and until then prepareJob stays active and the full-size load in
     * onEnterTransitionEnd keeps waiting.
     */
    suspend fun preloadFullSizePhoto(): Unit {
        suspendCancellableCoroutine<Unit> { cont ->
            args.media.let { item ->
                mediaLoader.fetch(item.original) {
                    cont.resume(Unit)
                }
            }
        }
    }

    inner class PhotoStateObserver : Observer<Resource<PhotoAction>> {

        /**
         * A null resource is ignored. A loading state only shows the progress bar, and every other
         * state hides it before acting on success or error.
         */
        override fun onChanged(resource: Resource<PhotoAction>?) {

            if (resource != null) {
                when {
                    resource.isLoading() -> (findCachedView(ViewIds.progressBar) as ProgressBar).visibility = View.VISIBLE
                    else -> {
                        (findCachedView(ViewIds.progressBar) as ProgressBar).visibility = View.GONE
                        when {
                            resource.isSuccess() -> {
                                when (resource.data) {
                                    PhotoAction.DELETE_PHOTO -> {
                                        val rootView = findCachedView(ViewIds.fullSizePhotoRoot) as ConstraintLayout
                                        val message = getString(R.string.photo_removed)
                                        // The screen closes only when the snackbar is dismissed by
                                        // timeout. A swipe or any other dismiss event leaves the
                                        // activity open.
                                        showSnackbar(rootView, message) {
                                            it.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {

                                                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                                    when (event) {
                                                        BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT -> finish()
                                                    }
                                                }
                                            })
                                        }
                                        // Runs right after the snackbar is shown, so the later
                                        // finish() does not animate back through the shared
                                        // element.
                                        clearSharedTransitions()
                                    }
                                    PhotoAction.CHANGE_VISIBILITY -> {

                                        val rootView = findCachedView(ViewIds.fullSizePhotoRoot) as ConstraintLayout
                                        val message = getString(R.string.photo_changed_visibility)
                                        showSnackbar(rootView, message)
                                        // Rebuilding the menu re-runs onCreateOptionsMenu, so the
                                        // visibility item is relabelled from photoViewModel's
                                        // current isPrivate.
                                        invalidateOptionsMenu()
                                        clearSharedTransitions()
                                    }
                                    PhotoAction.SET_PROFILE_PICTURE -> {
                                        val rootView = findCachedView(ViewIds.fullSizePhotoRoot) as ConstraintLayout
                                        val message = getString(R.string.photo_profile_picture_updated)
                                        showSnackbar(rootView, message)
                                        (findCachedView(ViewIds.groupProfilePicFlag) as Group).visibility = View.VISIBLE
                                        invalidateOptionsMenu()
                                    }
                                    PhotoAction.REPORT_PICTURE -> {
                                        val rootView = findCachedView(ViewIds.fullSizePhotoRoot) as ConstraintLayout
                                        val message = getString(R.string.photo_picture_report_success)
                                        showSnackbar(rootView, message)
                                    }
                                }
                            }
                            // Every failed action gets the same generic text in a long snackbar,
                            // whichever action failed.
                            resource.isError() -> {
                                val rootView = findCachedView(ViewIds.fullSizePhotoRoot) as ConstraintLayout
                                val message = getString(R.string.error_generic_text)
                                showErrorSnackbar(rootView, message, Snackbar.LENGTH_LONG)
                            }
                        }
                    }
                }
            }
        }
    }

    // Looks views up by id once and keeps them for later calls
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View>()
        }
        // A lookup that returns null is still stored, as HashMap allows null values. Because a
        // null hit is treated as a miss, such an id is searched again on every call; for example,
        // a missing toolbar id repeats findViewById each time.
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
