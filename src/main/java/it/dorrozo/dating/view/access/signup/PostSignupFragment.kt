/*
 * Runs the post-signup step, where the user picks a profile picture or skips it before going on to
 * the tutorial. Camera, gallery and social-picture sources all hand their photo to the media
 * repository, whose photo LiveData this fragment observes to preview the image and enable the
 * start button. Confirming uploads that photo as the profile picture. Skipping saves the profile
 * without one. Either path ends in onSignupComplete, which logs the signup to both analytics
 * services and navigates to the tutorial.
 */
package it.dorrozo.dating.view.access.signup

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.logging.logError
import com.google.firebase.analytics.FirebaseAnalytics
import com.selneria.app.R
import it.dorrozo.dating.analytics.Analytics
import it.dorrozo.dating.analytics.AnalyticsEventNames
import it.dorrozo.dating.analytics.logSignup
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.media.ImageProcessor
import it.dorrozo.dating.media.LocalPhoto
import it.dorrozo.dating.media.MediaRepository
import it.dorrozo.dating.media.PhotoUploadException
import it.dorrozo.dating.media.PhotoUploadRequest
import it.dorrozo.dating.media.PhotoUploader
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.typedef.AlbumMediaType
import it.dorrozo.dating.storage.KeyValueStore
import it.dorrozo.dating.viewmodel.ProfileViewModel
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_post_signup.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class PostSignupFragment : Fragment(R.layout.fragment_post_signup) {

    /**
     * The profile view model supplies the gender for the fallback avatar, the social picture URL
     * and the completeness flag, and it receives the uploaded photo or the saved changes.
     */
    private val profileViewModel by viewModel<ProfileViewModel>()

    private val photoHandler: MediaRepository by inject()
    private val photoUploader: PhotoUploader by inject()
    /**
     * The injection is lazy, so viewLifecycleOwner is only read on first use, in loadFbPicture,
     * after the view exists; reading it earlier would throw.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(viewLifecycleOwner) }
    private val imageProcessor: ImageProcessor by inject()

    private fun setDefaultAvatar() {
        ivProfilePicture
            .setImageResource(
                when (profileViewModel.profile.gender) {
                    // A gender value of 2 selects the f avatar, and any other value, including
                    // unset, selects the m one.
                    2 -> R.drawable.ic_avatar_f
                    else -> R.drawable.ic_avatar_m
                }
            )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.e("---", "-222222")
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed even
        // if the fragment lives on. Null emissions are ignored. Preview runs in a coroutine
        // because image processing suspends.
        photoHandler.photo.observe(
            viewLifecycleOwner::getLifecycle,
            object : Observer<LocalPhoto> {
                override fun onChanged(value: LocalPhoto?) {
                    value ?: return

                    lifecycleScope.launch {
                        previewLocalPhoto(value)
                    }
                }
            }
        )

        btnTakeProfilePicture.setOnClickListener {
            photoHandler.startNewPhotoActivity(this, AlbumMediaType.PUBLIC_PHOTOS)
        }

        btnPickProfilePicture.setOnClickListener {
            photoHandler.startPickPhotoActivity(this, AlbumMediaType.PUBLIC_PHOTOS)
        }

        // With a social picture URL, that image is loaded as the candidate photo; otherwise the
        // placeholder avatar is shown and the start button waits for a camera or gallery pick.
        profileViewModel.socialPictureUrl.let {
            if (it != null) {
                loadFbPicture(it)
            } else {
                setDefaultAvatar()
            }
        }

        // Skipping is only offered while the profile is incomplete; a complete profile hides the
        // skip button.
        if (profileViewModel.profileComplete) {
            btnNoPicture.run {
                visibility = View.GONE
            }
        } else {
            btnNoPicture.setOnClickListener {
                showNoPictureDialog()
            }
        }
    }

    /**
     * The start button is only enabled and bound to this exact photo once processing succeeds, so
     * a rejected image never reaches upload. The views use safe calls because the view may be gone
     * when the coroutine resumes. IllegalArgumentException is reported as an image below
     * ImageProcessor.MIN_SIZE, and IOException as an unreadable file. A dialog is shown only while
     * a context is still attached.
     */
    suspend fun previewLocalPhoto(photo: LocalPhoto) {
        try {
            val preview = imageProcessor.processImage(requireContext(), photo.uri)
            ivProfilePicture?.setImageBitmap(preview)
            btnStart?.run {
                isEnabled = true
                setOnClickListener { v ->
                    confirmPhoto(photo)
                }
            }
        } catch (ex: IllegalArgumentException) {
            val context = context
            if (context != null) {
                val dialogBuilder = AlertDialog.Builder(
                        context,
                        R.style.ThemeOverlay_MaterialComponents_Dialog_Alert
                    )
                dialogBuilder.setMessage(getString(R.string.photo_upload_error_picture_too_small, ImageProcessor.MIN_SIZE))
                dialogBuilder.setPositiveButton(android.R.string.ok, null)
                dialogBuilder.show()
            }
        } catch (ex: IOException) {
            logError(ex)
            val context = context
            if (context != null) {
                val dialogBuilder = AlertDialog.Builder(
                    context,
                    R.style.ThemeOverlay_MaterialComponents_Dialog_Alert
                )
                dialogBuilder.setMessage(R.string.photo_upload_error_invalid_file)
                dialogBuilder.setPositiveButton(android.R.string.ok, null)
                dialogBuilder.show()
            }
        }
    }

    private fun confirmPhoto(photo: LocalPhoto) {
        lifecycleScope.launch {
            // The button is disabled for the whole upload so repeated taps cannot start parallel
            // uploads. It is re-enabled only on failure, because success navigates away.
            btnStart.isEnabled = false

            setProgressVisible(true)
            try {
                // Every picture chosen here, the social one too, becomes the profile picture.
                profileViewModel.onPhotoUploaded(uploadPhoto(photo, asProfilePicture = true))
                onSignupComplete()
            } catch (e: PhotoUploadException) {
                btnStart.isEnabled = true
                setProgressVisible(false)
                // Retry uploads the same photo again.
                PhotoUploader.errorAlert(requireContext(), e.errorCode) {
                    confirmPhoto(photo)
                }
            }
        }
    }

    suspend fun uploadPhoto(photo: LocalPhoto, asProfilePicture: Boolean): Photo {
        val request = PhotoUploadRequest(
            photo,
            asProfilePicture
        )
        return photoUploader.upload(request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The repository returns true when it consumed the camera or picker result. Only unhandled
        // results fall through to the default handling.
        if (!photoHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun onSignupComplete() {
        // Dependencies are fetched from Koin at call time. The stored signup method may be null,
        // and it is passed unchanged to both analytics calls.
        val keyValueStore = get<KeyValueStore>()
        val method = keyValueStore.get<String>("signup_method")
        val eventName = AnalyticsEventNames.SIGN_UP.key
        val params = bundleOf("method" to method)

        get<FirebaseAnalytics>().logEvent(
            eventName,
            params
        )

        get<Analytics>().logSignup(method)

        val direction =
            PostSignupFragmentDirections.actionPostSignupFragmentToTutorialFragment()

        findNavController().navigate(direction)
    }

    /**
     * Loading the social picture shows progress until the image is fetched. An IOException falls
     * back to the default avatar and ends the coroutine. On success the image is handed to the
     * repository, whose photo emission drives the preview path. The hint and the title then tell
     * the user that the social picture is in use.
     */
    private fun loadFbPicture(uri: String) {
        lifecycleScope.launch {
            setProgressVisible(true)
            val image = try {
                imageLoader.get(uri)
            } catch (ex: IOException) {
                logError("uri non valido: $uri")
                setProgressVisible(false)
                setDefaultAvatar()
                return@launch
            }
            val ctx = context ?: return@launch
            photoHandler.setPhoto(ctx, image)
            setProgressVisible(false)
            tvFbPictureHint.run {
                visibility = View.VISIBLE
            }

            tvPostSignupTitle.run {
                text = getString(R.string.post_signup_use_social_picture)
            }
        }
    }

    private fun proceedWithoutPicture() {
        lifecycleScope.launch {
            setProgressVisible(true)
            // saveProfileChanges reports success as a Boolean. Only true continues to the
            // completion step. False shows an error whose retry button calls this method again,
            // while cancel leaves the user on this screen.
            val ok = profileViewModel.saveProfileChanges()
            setProgressVisible(false)
            if (ok) onSignupComplete()
            else {
                val builder = AlertDialog.Builder(requireContext(), R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                builder.setIcon(R.drawable.ic_error_outline_24dp)
                builder.setTitle(R.string.alert_error_title)
                builder.setMessage(R.string.error_generic_text)
                builder.setPositiveButton(R.string.action_retry) { _, _ ->
                    proceedWithoutPicture()
                }
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.show()
            }
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        // GONE is used instead of INVISIBLE, so the bar takes up no layout space while it is
        // hidden.
        progressBarPostSignup
            .visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Skipping asks for confirmation first. Only the positive button goes on without a picture,
     * and back just closes the dialog.
     */
    private fun showNoPictureDialog() {
        val builder = AlertDialog.Builder(requireContext(), R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
        builder.setTitle(R.string.post_signup_no_picture_title)
        builder.setMessage(R.string.post_signup_no_picture_text)
        builder.setPositiveButton(R.string.post_signup_no_picture_start) { _, _ ->
            proceedWithoutPicture()
        }
        builder.setNegativeButton(R.string.back, null)
        builder.show()
    }
}
