// Stand-in for the synthetic view properties of layout fragment_settings (kotlin-android-extensions).
package kotlinx.android.synthetic.main.fragment_settings

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.selneria.app.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Unlike the plugin's, not cached between reads.
 */
val Fragment.settingsToolbar get() = SyntheticViews.find<Toolbar>(this, R.id.settingsToolbar)
val Fragment.tvSettingsNotifications get() = SyntheticViews.find<TextView>(this, R.id.tvSettingsNotifications)
val Fragment.tvSettingsPassword get() = SyntheticViews.find<TextView>(this, R.id.tvSettingsPassword)
