// Stand-in for CameraX's core (androidx.camera:camera-core is not served and the host has no
// camera): only the members the app calls. A capture writes a small plain JPEG where it is asked to.
package androidx.camera.core

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.util.Rational
import android.util.Size
import java.io.File
import java.io.OutputStream
import java.util.concurrent.Executor

interface CameraInfo

interface Camera {
    val cameraInfo: CameraInfo
}

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

/** What a bound camera does; the size of its images follows the aspect ratio asked for. */
abstract class UseCase(private val aspectRatio: Rational) {
    /** The size of its images while bound to a camera, else null. */
    var resolution: Size? = null
        private set

    open fun onBind(bound: Boolean) {
        // Every bound use case is 640 wide, with its height taken from the ratio, so 4:3 gives 640
        // x 480. A real CameraX camera picks a size its device supports.
        resolution = if (bound) Size(WIDTH, WIDTH * aspectRatio.denominator / aspectRatio.numerator) else null
    }

    companion object {
        const val WIDTH = 640
    }
}

class Preview private constructor(aspectRatio: Rational) : UseCase(aspectRatio) {
    /** Shows the camera's picture, given the size of it. */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(resolution: Size)
    }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        resolution?.let { provider?.onSurfaceRequested(it) }
    }

    override fun onBind(bound: Boolean) {
        super.onBind(bound)
        resolution?.let { surfaceProvider?.onSurfaceRequested(it) }
    }

    class Builder {
        private var aspectRatio = Rational(4, 3)
        fun setTargetAspectRatio(aspectRatio: Rational) = apply { this.aspectRatio = aspectRatio }
        fun build() = Preview(aspectRatio)
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor(aspectRatio: Rational, val captureMode: Int) : UseCase(aspectRatio) {

    var flashMode = FLASH_MODE_OFF

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class OutputFileResults(val savedUri: Uri?)

    /** A file, or a new row of a MediaStore collection, to write the picture to. */
    class OutputFileOptions private constructor(
        val file: File?,
        val contentResolver: ContentResolver?,
        val saveCollection: Uri?,
        val contentValues: ContentValues?
    ) {
        class Builder private constructor(private val options: OutputFileOptions) {
            constructor(file: File) : this(OutputFileOptions(file, null, null, null))
            constructor(contentResolver: ContentResolver, saveCollection: Uri, contentValues: ContentValues) :
                this(OutputFileOptions(null, contentResolver, saveCollection, contentValues))

            fun build() = options
        }
    }

    /** Writes the picture on [executor] and tells [callback] where it went. */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val size = resolution
        // Unlike CameraX, which saves a frame from the camera, this writes the flat grey JPEG
        // below at the bound size. Every failure, being unbound included, reaches onError with
        // ERROR_FILE_IO.
        executor.execute {
            try {
                if (size == null) throw IllegalStateException("not bound to a camera")
                val file = outputFileOptions.file
                val uri = if (file != null) {
                    file.outputStream().use { writeJpeg(it, size) }
                    Uri.fromFile(file)
                } else {
                    val resolver = outputFileOptions.contentResolver!!
                    val uri = resolver.insert(outputFileOptions.saveCollection!!, outputFileOptions.contentValues)
                        ?: throw IllegalStateException("no row for the picture")
                    resolver.openOutputStream(uri)!!.use { writeJpeg(it, size) }
                    uri
                }
                callback.onImageSaved(OutputFileResults(uri))
            } catch (e: Exception) {
                callback.onError(ImageCaptureException(ERROR_FILE_IO, e.message ?: "capture failed", e))
            }
        }
    }

    /** A plain grey picture of [size]: all a camera-less host can see. */
    private fun writeJpeg(out: OutputStream, size: Size) {
        val image = java.awt.image.BufferedImage(size.width, size.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(0x80, 0x80, 0x80)
        graphics.fillRect(0, 0, size.width, size.height)
        graphics.dispose()
        javax.imageio.ImageIO.write(image, "jpg", out)
    }

    class Builder {
        private var aspectRatio = Rational(4, 3)
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY
        fun setTargetAspectRatio(aspectRatio: Rational) = apply { this.aspectRatio = aspectRatio }
        fun setCaptureMode(captureMode: Int) = apply { this.captureMode = captureMode }
        fun build() = ImageCapture(aspectRatio, captureMode)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_OFF = 2
        const val ERROR_FILE_IO = 1
    }
}
