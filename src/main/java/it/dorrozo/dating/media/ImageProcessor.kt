/*
 * Decodes picked photos in two passes. A bounds-only pass measures and validates the image, then a
 * subsampled decode is followed by an exact scale-down to the wanted longer side. Both passes
 * reopen the source through an open function, because a stream read by the first pass can't be
 * rewound for the second. processImage makes a preview from a content URI on the IO dispatcher;
 * process shrinks a file on disk for upload.
 */
package it.dorrozo.dating.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Checks and prepares the photos the user picks: a side shorter than [MIN_SIZE] px is refused
 * (IllegalArgumentException), a file that is no image too (IOException).
 */
class ImageProcessor {

    /** A preview of the photo at [uri], at most [PREVIEW_SIZE] px on its longer side. */
    suspend fun processImage(context: Context, uri: Uri): Bitmap = withContext(Dispatchers.IO) {
        // A null stream from the resolver becomes an IOException here, instead of failing later
        // inside the decoder.
        val open = { context.contentResolver.openInputStream(uri) ?: throw IOException("cannot open $uri") }
        decode(open, PREVIEW_SIZE)
    }

    /** Scales the photo file at [path] down in place to at most [UPLOAD_SIZE] px on its longer side. */
    fun process(path: String) {
        // Blocking, unlike processImage: this runs on the caller's thread.
        val file = File(path)
        val bitmap = decode({ file.inputStream() }, UPLOAD_SIZE)
        // The file is rewritten only when its longer side really shrank. A photo already within
        // UPLOAD_SIZE keeps its file untouched.
        if (maxOf(bitmap.width, bitmap.height) < bounds { file.inputStream() }.max()) {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        }
    }

    private fun bounds(open: () -> InputStream): List<Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, options) }
        // When the decoder can't read the stream, the sizes stay non-positive and the call ends
        // here.
        if (options.outWidth <= 0 || options.outHeight <= 0) throw IOException("not an image")
        return listOf(options.outWidth, options.outHeight)
    }

    private fun decode(open: () -> InputStream, maxSize: Int): Bitmap {
        val (width, height) = bounds(open)
        // Both sides must reach MIN_SIZE: 640x400 is refused even though 640 is enough.
        require(minOf(width, height) >= MIN_SIZE) { "image smaller than $MIN_SIZE px: ${width}x$height" }
        var sample = 1
        // Picks the largest power of two that still leaves the longer side at or above maxSize.
        // Example: 4000x3000 with maxSize 1024 gives sample 2, since 4000/4 = 1000 would fall
        // short. About 2000x1500 is then decoded.
        while (maxOf(width, height) / (sample * 2) >= maxSize) sample *= 2
        val bitmap = open().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: throw IOException("not an image")
        // The exact step after sampling: 1024/2000 = 0.512 turns 2000x1500 into 1024x768. A bitmap
        // already within maxSize is returned as decoded.
        val scale = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        return if (scale >= 1) bitmap
        else Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }

    companion object {
        const val MIN_SIZE = 480
        const val PREVIEW_SIZE = 1024
        const val UPLOAD_SIZE = 1280
        private const val QUALITY = 90
    }
}
