/*
 * Koin module of signup and photo handling: one Picasso, one image processor and one uploader for
 * the app, and a new MediaRepository on each request.
 */
package it.dorrozo.dating

import androidx.lifecycle.LifecycleOwner
import androidx.work.WorkManager
import com.squareup.picasso3.Picasso
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.media.ImageLoaderImpl
import it.dorrozo.dating.media.ImageProcessor
import it.dorrozo.dating.media.MediaRepository
import it.dorrozo.dating.media.PhotoUploader
import it.dorrozo.dating.viewmodel.SignupFlowViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** Signup, and the photos: loading, picking, checking and uploading them. */
val signupModule = module {
    single { Picasso.Builder(androidContext()).build() }
    // Each call creates a new loader over the shared Picasso, tied to the LifecycleOwner passed as
    // the parameter.
    factory<ImageLoader> { (owner: LifecycleOwner) -> ImageLoaderImpl(get(), owner) }
    single { ImageProcessor() }
    factory { MediaRepository() }
    // Uploads go through WorkManager.
    single { PhotoUploader(WorkManager.getInstance(androidContext())) }
    viewModel { SignupFlowViewModel(get(), get(), get()) }
}
