package it.dorrozo.dating.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Loads the backend's pictures into image views (Koin factory, one per lifecycle owner). */
interface ImageLoader {
    fun load(uri: String, target: ImageView, configure: (ImageRequestBuilder.() -> Unit)? = null)

    /** The picture itself; IOException when it cannot be had. */
    suspend fun get(uri: String): Bitmap
}

/** Options of one [ImageLoader.load] request. */
class ImageRequestBuilder(val target: ImageView) {
    @DrawableRes var placeholderRes = 0
    @DrawableRes var errorRes = 0
    /** Further views that get the same picture. */
    val targets: MutableCollection<ImageViewTarget> = mutableListOf()

    fun placeholder(@DrawableRes res: Int) { placeholderRes = res }
    fun error(@DrawableRes res: Int) { errorRes = res }
    /** The picture is shown as a circle. */
    var circle = false
    fun circleCrop() { circle = true }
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
            val bitmap = runCatching { get(uri) }.getOrNull()
            when {
                bitmap != null -> (request.targets.map { it.imageView } + target).forEach {
                    if (request.circle) it.setImageDrawable(RoundedBitmapDrawableFactory.create(it.resources, bitmap).apply { isCircular = true })
                    else it.setImageBitmap(bitmap)
                }
                request.errorRes != 0 -> target.setImageResource(request.errorRes)
            }
        }
    }

    override suspend fun get(uri: String): Bitmap = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(uri).build()).execute().use { response ->
                response.body()?.takeIf { response.isSuccessful }?.byteStream()?.let(BitmapFactory::decodeStream)
            } ?: throw IOException("no picture at $uri")
        } catch (e: IllegalArgumentException) {
            throw IOException(e)
        }
    }
}
