// Stand-in for the synthetic view properties of layout fragment_album_list (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_album_list

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * No view cache here, unlike the plugin.
 */
val Fragment.albumRecyclerView get() = SyntheticViews.find<RecyclerView>(this, R.id.albumRecyclerView)
