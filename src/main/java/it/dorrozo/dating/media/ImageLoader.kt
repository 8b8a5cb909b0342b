package it.dorrozo.dating.media

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso3.Transformation

/**
 * Loads remote pictures into views, warms the cache with them, or gets them as bitmaps. Requests
 * are tied to the lifecycle the loader was made with (see [ImageLoaderImpl]).
 */
interface ImageLoader {
    fun load(uri: String, target: ImageView, configure: (ImageRequestBuilder.() -> Unit)? = null)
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

/** How one picture is shown in [target]: 0 for a resource means none. */
class ImageRequestBuilder(val target: ImageView) : RequestListeners() {
    var placeholderRes = 0
    var errorRes = 0
    var fade = true
    var centerCrop = false
    var fit = false
    var transformation: Transformation? = null

    fun placeholder(@DrawableRes res: Int) {
        placeholderRes = res
    }

    fun error(@DrawableRes res: Int) {
        errorRes = res
    }

    fun noPlaceholder() {
        placeholderRes = 0
    }
}

fun RequestListeners.onError(block: (Throwable) -> Unit) {
    listeners += object : RequestListener {
        override fun onSuccess() {}
        override fun onError(t: Throwable) = block(t)
    }
}
