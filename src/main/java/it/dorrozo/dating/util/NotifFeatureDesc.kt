/*
 * Holds the title, subtitle, text, button and image string for one feature prompt, keyed by KEY
 * and always leading to premium purchase.
 */
package it.dorrozo.dating.util

import com.selneria.app.R

class NotifFeatureDesc(
    override val title: String,
    val subtitle: String,
    override val text: String,
    override val button: String,
    override val image: String
) : FeatureDesc {

    companion object {
        const val KEY = "cta_notif_actions"
    }

    override val destinationId: Int
        get() = R.id.action_global_premiumPurchaseFragment
}
