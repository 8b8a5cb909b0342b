/*
 * Describes one upsell screen. getImageRes turns image, a drawable name, into its resource id at
 * run time.
 */
package it.dorrozo.dating.util

import android.content.Context

/**
 * The texts and image of one upsell, and the purchase screen its button leads to.
 */
interface FeatureDesc {
    val title: String
    val text: String
    val button: String
    /** The name of the upsell's drawable. */
    val image: String
    val destinationId: Int

    /**
     * getIdentifier returns 0 when no drawable has that name.
     */
    fun getImageRes(context: Context): Int = context.resources.getIdentifier(image, "drawable", context.packageName)
}
