/*
 * Wraps Picasso behind ImageLoader: load shows an image in an ImageView, fetch loads an image
 * without a target, and get returns a Bitmap from a coroutine. Construction registers the object
 * as a lifecycle observer, so that on ON_DESTROY every request tagged by load is cancelled. Each
 * call first runs its configure lambda on a builder, then turns the builder's settings into a
 * Picasso request.
 */
package it.dorrozo.dating.media

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.squareup.picasso3.Callback
import com.squareup.picasso3.Picasso
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class ImageLoaderImpl(
	private val picasso: Picasso,
	lifecycleOwner: LifecycleOwner
) : ImageLoader, LifecycleEventObserver {

	/**
	 * load tags requests with this string and cancelTag uses it, so both must use the same value.
	 */
	private val lifecycleTag = lifecycleOwner.toString()

	init {
		lifecycleOwner.lifecycle.addObserver(this)
	}

	override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
		if (event == Lifecycle.Event.ON_DESTROY) {
			picasso.cancelTag(lifecycleTag)
		}
	}

	override fun load(uri: String?, target: ImageView, configure: (ImageRequestBuilder.() -> Unit)?) {
		val builder = ImageRequestBuilder(target)
		configure?.invoke(builder)
		// Picasso refuses a blank path; no picture (null) shows the placeholder.
		val request = picasso.load(uri?.ifBlank { null })
		request.tag(lifecycleTag)
		// 0 means no error drawable was set, so Picasso's default is kept.
		builder.errorRes.let {
			if (it != 0)
				request.error(it)
		}
		// With no placeholder set, noPlaceholder leaves the target empty while loading.
		builder.placeholderRes.let {
			if (it != 0)
				request.placeholder(it)
			else
				request.noPlaceholder()
		}
		if (!builder.fade)
			request.noFade()
		if (builder.centerCrop)
			request.centerCrop()
		if (builder.fit)
			request.fit()
		builder.transformation.let {
			if (it != null)
				request.transform(it)
		}
		request.into(target, RequestCallback(builder, uri))
	}

	override fun fetch(uri: String, configure: (ImageFetchBuilder.() -> Unit)?) {
		val builder = ImageFetchBuilder()
		configure?.invoke(builder)
		val request = picasso.load(uri)
		request.fetch(RequestCallback(builder, uri))
	}

	/**
	 * Picasso's get blocks the thread, so it runs on the IO dispatcher. Runtime failures and a
	 * null bitmap both become IOException, so callers catch a single exception type.
	 */
	override suspend fun get(uri: String): Bitmap = withContext(Dispatchers.IO) {
		try {
			picasso.load(uri).get() ?: throw IOException("null bitmap")
		} catch (t: RuntimeException) {
			throw IOException(t)
		}
	}

	/**
	 * Reports a request's outcome to the builder's listeners; on error it also logs the failure
	 * with the uri.
	 */
	private class RequestCallback(
		private val builder: RequestListeners,
		private val uri: String?
	) : Callback {

		override fun onSuccess() {
			builder.listeners.forEach { it.onSuccess() }
		}

		override fun onError(t: Throwable) {
			Timber.e(t, "ImageLoader: $uri")
			builder.listeners.forEach { it.onError(t) }
		}

	}
}
