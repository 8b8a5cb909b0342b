package it.dorrozo.dating.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.squareup.picasso3.Transformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Loads the backend's pictures into image views (Koin factory, one per lifecycle owner). */
interface ImageLoader {
    fun load(uri: String, target: ImageView, configure: (ImageRequestBuilder.() -> Unit)? = null)
    /** Warms the cache with the picture. */
    fun fetch(uri: String, configure: (ImageFetchBuilder.() -> Unit)? = null)
    /** The picture as a bitmap; throws IOException when it can't be had. */
    suspend fun get(uri: String): Bitmap
}

/** Told when a request ends. */
interface RequestListener {
    fun onSuccess()
    fun onError(t: Throwable)
}

/** The listeners of one request. */
open class RequestListeners {
    val listeners = mutableListOf<RequestListener>()
}

class ImageFetchBuilder : RequestListeners()

/** Options of one [ImageLoader.load] request. */
class ImageRequestBuilder(val target: ImageView) : RequestListeners() {
    @DrawableRes var placeholderRes = 0
    @DrawableRes var errorRes = 0
    var fade = true
    var centerCrop = false
    var fit = false
    var transformation: Transformation? = null
    /** Further views that get the same picture. */
    val targets: MutableCollection<ImageViewTarget> = mutableListOf()

    fun placeholder(@DrawableRes res: Int) { placeholderRes = res }
    fun error(@DrawableRes res: Int) { errorRes = res }
    fun noPlaceholder() { placeholderRes = 0 }
}

fun RequestListeners.onError(block: (Throwable) -> Unit) {
    listeners += object : RequestListener {
        override fun onSuccess() {}
        override fun onError(t: Throwable) = block(t)
    }
}

class ImageViewTarget(val imageView: ImageView)

/**
 * Loads over the app's HTTP client while [owner] lives (until the Picasso-backed ImageLoaderImpl is
 * in the build): the placeholder first, then the picture in every target, or the error image.
 */
class HttpImageLoader(private val client: OkHttpClient, private val owner: LifecycleOwner) : ImageLoader {

    override fun load(uri: String, target: ImageView, configure: (ImageRequestBuilder.() -> Unit)?) {
        val request = ImageRequestBuilder(target).apply { configure?.invoke(this) }
        if (request.placeholderRes != 0) target.setImageResource(request.placeholderRes)
        owner.lifecycleScope.launch {
            val bitmap = runCatching { get(uri) }
            val picture = bitmap.getOrNull()
            when {
                picture != null -> (request.targets.map { it.imageView } + target).forEach { it.setImageBitmap(picture) }
                request.errorRes != 0 -> target.setImageResource(request.errorRes)
            }
            request.notify(bitmap)
        }
    }

    override fun fetch(uri: String, configure: (ImageFetchBuilder.() -> Unit)?) {
        val request = ImageFetchBuilder().apply { configure?.invoke(this) }
        owner.lifecycleScope.launch { request.notify(runCatching { get(uri) }) }
    }

    override suspend fun get(uri: String): Bitmap = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(uri).build()).execute().use { response ->
                response.body()?.takeIf { response.isSuccessful }?.byteStream()?.let(BitmapFactory::decodeStream)
            }
        }.getOrNull() ?: throw IOException("no picture at $uri")
    }

    private fun RequestListeners.notify(result: Result<Bitmap>) = listeners.forEach { listener ->
        result.exceptionOrNull()?.let(listener::onError) ?: listener.onSuccess()
    }
}
