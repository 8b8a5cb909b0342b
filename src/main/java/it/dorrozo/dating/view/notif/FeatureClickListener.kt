/*
 * Each click builds and shows a new FeatureDialog for the feature, on the activity passed in.
 */
package it.dorrozo.dating.view.notif

import android.app.Activity
import android.view.View
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.view.FeatureDialog

/** A hidden notification's row ([root]): a tap opens the upsell of the [feature] that reveals it. */
class FeatureClickListener(private val activity: Activity, root: View, private val feature: Feature) : View.OnClickListener {
    override fun onClick(v: View?) {
        FeatureDialog(activity, feature).show()
    }
}
