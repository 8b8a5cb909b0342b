package it.dorrozo.dating.util

import com.selneria.app.R

/**
 * Feature description leading to the premium purchase screen.
 */
class ChatFeatureDesc(
        override val title: String,
        val subtitle: String,
        override val text: String,
        override val button: String,
        override val image: String
) : FeatureDesc {
    /**
     * Always the premium purchase action; the texts passed in never change where this leads.
     */
    override val destinationId: Int
        get() = R.id.action_global_premiumPurchaseFragment

    companion object {
        /**
         * Key identifying this feature description.
         */
        const val KEY = "cta_chat_upgrade"
    }
}
