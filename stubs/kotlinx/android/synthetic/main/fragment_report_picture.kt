// Stand-in for the synthetic view properties of layout fragment_report_picture (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_report_picture

import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Found anew per read; the plugin cached views.
 */
val Fragment.pictureRecyclerView get() = SyntheticViews.find<RecyclerView>(this, R.id.pictureRecyclerView)
val Fragment.btnReport get() = SyntheticViews.find<Button>(this, R.id.btnReport)
