package it.dorrozo.dating.media

import android.graphics.Bitmap
import android.widget.ImageView

/** Loads the pictures the backend serves (ImageLoaderImpl). */
interface ImageLoader {
    fun load(uri: String, target: ImageView)

    suspend fun get(uri: String): Bitmap
}
