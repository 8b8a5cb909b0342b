/*
 * Maps each Feature to a string-array resource and to its own FeatureDesc class, and builds the
 * description from the first five items of that array. Both when blocks are expressions and
 * exhaustive over Feature, so a new enum value won't compile until it has an array and a class.
 * The array is read on every call, so the texts follow the current locale.
 */
package it.dorrozo.dating.util

import android.content.Context
import com.selneria.app.R

/**
 * Builds the upsell of each [Feature] from its texts (res/values/features.xml: title, subtitle,
 * text, button and image name).
 */
class FeatureManager(private val context: Context) {

    fun getFeature(feature: Feature): FeatureDesc {
        // Destructuring reads positions 0 to 4 in this order: title, subtitle, text, button,
        // image. An array with fewer than five items throws IndexOutOfBoundsException, and any
        // items after the fifth are ignored.
        val (title, subtitle, text, button, image) = context.resources.getStringArray(arrayOf(feature)).toList()
        return when (feature) {
            Feature.UNLIMITED_MATCH -> UnlimitedMatchFeatureDesc(title, subtitle, text, button, image)
            Feature.REVEAL_MESSAGE -> RevealMessageFeatureDesc(title, subtitle, text, button, image)
            Feature.NOTIFICATIONS_GENERIC -> NotifFeatureDesc(title, subtitle, text, button, image)
            Feature.NOTIFICATION_VISIT -> NotifVisitFeatureDesc(title, subtitle, text, button, image)
            Feature.NOTIFICATION_LIKE -> NotifLikeFeatureDesc(title, subtitle, text, button, image)
            Feature.NOTIFICATION_MATCH -> NotifMatchFeatureDesc(title, subtitle, text, button, image)
            Feature.PRIVATE_PICURES -> PrivatePicturesFeatureDesc(title, subtitle, text, button, image)
            Feature.FULL_SIZE_PICTURES -> FullSizePicturesFeatureDesc(title, subtitle, text, button, image)
            Feature.FAVORITES -> FavoritesFeatureDesc(title, subtitle, text, button, image)
            Feature.CREDITS -> CreditsFeatureDesc(title, subtitle, text, button, image)
            Feature.GIFTS -> GiftsFeatureDesc(title, subtitle, text, button, image)
            Feature.CHAT -> ChatFeatureDesc(title, subtitle, text, button, image)
            Feature.READING_CONFIRMATION -> ReadingConfirmationDesc(title, subtitle, text, button, image)
        }
    }

    /**
     * This private arrayOf shares its name with Kotlin's arrayOf. Inside this class, a call with
     * one Feature resolves here and returns the array's resource id.
     */
    private fun arrayOf(feature: Feature) = when (feature) {
        Feature.UNLIMITED_MATCH -> R.array.cta_match
        Feature.REVEAL_MESSAGE -> R.array.cta_chat_reveal
        Feature.NOTIFICATIONS_GENERIC -> R.array.cta_notif_actions
        Feature.NOTIFICATION_VISIT -> R.array.cta_notif_visit
        Feature.NOTIFICATION_LIKE -> R.array.cta_notif_like
        Feature.NOTIFICATION_MATCH -> R.array.cta_notif_match
        Feature.PRIVATE_PICURES -> R.array.cta_private_pictures
        Feature.FULL_SIZE_PICTURES -> R.array.cta_full_size
        Feature.FAVORITES -> R.array.cta_favorites
        Feature.CREDITS -> R.array.cta_chat_credits
        Feature.GIFTS -> R.array.cta_gifts
        Feature.CHAT -> R.array.cta_chat_upgrade
        Feature.READING_CONFIRMATION -> R.array.cta_reading_confirmation
    }
}
