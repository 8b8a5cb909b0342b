// Stand-in for the synthetic view properties of layout fragment_post_signup (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_post_signup

import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selneria.app.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each read looks the view up again; the plugin's version read a per-fragment cache.
 */
val Fragment.ivProfilePicture get() = SyntheticViews.find<ImageView>(this, R.id.ivProfilePicture)
val Fragment.btnTakeProfilePicture get() = SyntheticViews.find<Button>(this, R.id.btnTakeProfilePicture)
val Fragment.btnPickProfilePicture get() = SyntheticViews.find<Button>(this, R.id.btnPickProfilePicture)
val Fragment.btnNoPicture get() = SyntheticViews.find<Button>(this, R.id.btnNoPicture)
val Fragment.btnStart get() = SyntheticViews.find<Button>(this, R.id.btnStart)
val Fragment.progressBarPostSignup get() = SyntheticViews.find<ProgressBar>(this, R.id.progressBarPostSignup)
val Fragment.tvFbPictureHint get() = SyntheticViews.find<TextView>(this, R.id.tvFbPictureHint)
val Fragment.tvPostSignupTitle get() = SyntheticViews.find<TextView>(this, R.id.tvPostSignupTitle)
