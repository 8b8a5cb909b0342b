/*
 * Holds the texts and image of a premium promotion; whatever the arguments, destinationId always
 * returns the global premium purchase action id.
 */
package it.dorrozo.dating.util

import com.selneria.app.R

class NotifVisitFeatureDesc(
    override val title: String,
    val subtitle: String,
    override val text: String,
    override val button: String,
    override val image: String,
) : FeatureDesc {
    override val destinationId: Int
        get() = R.id.action_global_premiumPurchaseFragment

    companion object {
        const val KEY = "cta_notif_visit"
    }
}
