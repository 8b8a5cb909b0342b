/*
 * Declares the image-loading contract and the builders that callers configure inside the load and
 * fetch lambdas. Both builders collect RequestListener objects in added, and the loader reads them
 * back through listeners. For a view request, listeners also carries derived listeners that copy
 * the loaded drawable onto extra targets. CircleCropTransformation is a Picasso transformation
 * that a caller selects through circleCrop().
 */
package it.dorrozo.dating.media

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso3.RequestHandler
import com.squareup.picasso3.Transformation

/** Loads remote images into views or as bitmaps (see ImageLoaderImpl, one per lifecycle owner). */
interface ImageLoader {
    fun load(uri: String?, target: ImageView, configure: (ImageRequestBuilder.() -> Unit)? = null)

    /**
     * Loads without a view, so ImageFetchBuilder offers only listeners.
     */
    fun fetch(uri: String, configure: (ImageFetchBuilder.() -> Unit)? = null)

    /** The image at [uri]; IOException when it can't be had. */
    suspend fun get(uri: String): Bitmap
}

/** Told when a request ends. */
interface RequestListener {
    fun onSuccess()
    fun onError(t: Throwable)
}

abstract class RequestListeners {
    /** The listeners the caller added. */
    val added: MutableList<RequestListener> = mutableListOf()
    /**
     * Subclasses may append derived listeners; the base gives back added itself.
     */
    open val listeners: List<RequestListener> get() = added
}

/**
 * Registers [block] as a listener that ignores success, for callers that only care about failures.
 */
fun RequestListeners.onError(block: (Throwable) -> Unit) {
    added += object : RequestListener {
        override fun onSuccess() = Unit
        override fun onError(t: Throwable) = block(t)
    }
}

class ImageFetchBuilder : RequestListeners()

/** How one image is shown in [target]: placeholder, error image, fade, crop and transformation. */
class ImageRequestBuilder(val target: ImageView) : RequestListeners() {
    @DrawableRes var errorRes = 0
    @DrawableRes var placeholderRes = 0
    var fade = true
    var centerCrop = false
    var fit = false
    var transformation: Transformation? = null

    /** Further views that get the same picture. */
    val targets: MutableList<ImageViewTarget> = mutableListOf()

    /**
     * Built anew on each read: added first, then one listener for each extra target other than the
     * main view, compared by identity. On success that listener copies target's current drawable.
     * With targets [a, target, b], only a and b get the copy.
     */
    override val listeners: List<RequestListener>
        get() = added + targets.filter { it.imageView !== target }.map { copy ->
            object : RequestListener {
                override fun onSuccess() = copy.imageView.setImageDrawable(target.drawable)
                override fun onError(t: Throwable) = Unit
            }
        }

    fun placeholder(@DrawableRes res: Int) {
        placeholderRes = res
    }

    fun error(@DrawableRes res: Int) {
        errorRes = res
    }

    /**
     * Puts the placeholder back to 0, the same value the field starts with.
     */
    fun noPlaceholder() {
        placeholderRes = 0
    }

    /**
     * Replaces any transformation set earlier, because only one is kept.
     */
    fun circleCrop() {
        transformation = CircleCropTransformation
    }
}

class ImageViewTarget(val imageView: ImageView)

/** Crops the image to the circle inside its centred square. */
object CircleCropTransformation : Transformation {
    override fun transform(source: RequestHandler.Result.Bitmap): RequestHandler.Result.Bitmap {
        val input = source.bitmap
        // Example: an 800x600 input gives size 600 and a shader shift of (-100, 0). The circle of
        // radius 300 is therefore cut from the centred 600x600 square.
        val size = minOf(input.width, input.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(android.graphics.Matrix().apply {
                    setTranslate(-(input.width - size) / 2f, -(input.height - size) / 2f)
                })
            }
        }
        Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // Keeps the source's load origin and EXIF rotation, so only the pixels change.
        return RequestHandler.Result.Bitmap(output, source.loadedFrom, source.exifRotation)
    }

    /**
     * Picasso uses this key to tell transformed results apart in its cache, so it must stay
     * distinct from other transformations' keys.
     */
    override fun key() = "circleCrop"
}
