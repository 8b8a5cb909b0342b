// Stand-in for the synthetic view properties of layout fragment_user_menu (kotlin-android-extensions).
package kotlinx.android.synthetic.main.fragment_user_menu

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.selneria.app.R
import kotlinx.android.synthetic.SyntheticViews

val Fragment.profileNavView get() = SyntheticViews.find<NavigationView>(this, R.id.profileNavView)
val Fragment.ivUserMenuProfilePic get() = SyntheticViews.find<ImageView>(this, R.id.ivUserMenuProfilePic)
val Fragment.ivProfileBadge get() = SyntheticViews.find<ImageView>(this, R.id.ivProfileBadge)
val Fragment.tvUserMenuUsername get() = SyntheticViews.find<TextView>(this, R.id.tvUserMenuUsername)
val Fragment.tvProfileStatus get() = SyntheticViews.find<TextView>(this, R.id.tvProfileStatus)
val Fragment.tvProfileSubEnd get() = SyntheticViews.find<TextView>(this, R.id.tvProfileSubEnd)
val Fragment.btnProfileCta get() = SyntheticViews.find<Button>(this, R.id.btnProfileCta)
