/*
 * Hand-written binding of the landing credits dialog.
 */
package it.dorrozo.dating.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.selneria.app.R

/** Binding of layout dialog_landing_credits: [credits] is shown as the credits just added. */
class DialogLandingCreditsBinding private constructor(val root: View) {

    var credits: Int = 0
        set(value) {
            field = value
            // The quantity picks the plural form and also fills in the count, so credits = 1 gives
            // the singular text and 5 gives the plural, each showing its number.
            root.findViewById<TextView>(R.id.tvLandingCredits).text =
                root.resources.getQuantityString(R.plurals.iab_credits_landing, value, value)
        }

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogLandingCreditsBinding(inflater.inflate(R.layout.dialog_landing_credits, null))
    }
}
