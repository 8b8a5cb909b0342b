/*
 * Holds the title, subtitle, text, button label and image string for one feature prompt under KEY;
 * its destination is the premium purchase action.
 */
package it.dorrozo.dating.util

import com.selneria.app.R

class FullSizePicturesFeatureDesc(
    override val title: String,
    val subtitle: String,
    override val text: String,
    override val button: String,
    override val image: String
) : FeatureDesc {

    companion object {
        const val KEY = "cta_full_size"
    }

    override val destinationId: Int
        get() = R.id.action_global_premiumPurchaseFragment
}
