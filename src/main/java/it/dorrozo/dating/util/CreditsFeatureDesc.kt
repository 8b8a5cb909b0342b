package it.dorrozo.dating.util

import com.selneria.app.R

/**
 * Feature description leading to the credit purchase screen.
 */
class CreditsFeatureDesc(
        override val title: String,
        val subtitle: String,
        override val text: String,
        override val button: String,
        override val image: String
) : FeatureDesc {
    /**
     * Always the credit purchase action; it has the same fields as ChatFeatureDesc but a different
     * target.
     */
    override val destinationId: Int
        get() = R.id.action_global_creditPurchaseFragment

    companion object {
        /**
         * Key identifying this feature description.
         */
        const val KEY = "cta_chat_credits"
    }
}
