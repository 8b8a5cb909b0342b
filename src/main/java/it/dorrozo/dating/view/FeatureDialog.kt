/*
 * Builds and shows the upsell dialog for one Feature. The image, texts, button label and
 * navigation target come from the FeatureManager resolved through Koin. The positive button
 * navigates the activity's main NavHost to that target, and cancel only closes the dialog.
 */
package it.dorrozo.dating.view

import android.app.Activity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.selneria.app.R
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.FeatureManager
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * The upsell of a locked [feature]: its image, title and text, and a button to the purchase
 * screen that unlocks it.
 */
class FeatureDialog(private val activity: Activity, private val feature: Feature) : KoinComponent {

    fun show(): AlertDialog {
        // Resolved from the Koin container each time show() runs.
        val desc = get<FeatureManager>().getFeature(feature)
        // Inflated with no parent; the AlertDialog provides the layout around it.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_feature, null)
        view.findViewById<ImageView>(R.id.ivFeatureImage).setImageResource(desc.getImageRes(activity))
        view.findViewById<TextView>(R.id.tvFeatureTitle).text = desc.title
        view.findViewById<TextView>(R.id.tvFeatureText).text = desc.text
        // Returns the dialog already shown, so the caller can dismiss it later.
        return AlertDialog.Builder(activity, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
            .setView(view)
            .setPositiveButton(desc.button) { _, _ -> activity.findNavController(R.id.navHostMain).navigate(desc.destinationId) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
