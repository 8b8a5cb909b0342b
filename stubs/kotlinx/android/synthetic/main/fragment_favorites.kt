// Stand-in for the synthetic view properties of layout fragment_favorites (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_favorites

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.view.custom.CollectionStatusLayout
import kotlinx.android.synthetic.SyntheticViews

/**
 * Looked up afresh per read, unlike the plugin's cached views.
 */
val Fragment.favRecyclerView get() = SyntheticViews.find<RecyclerView>(this, R.id.favRecyclerView)
val Fragment.collectionStatusLayout get() = SyntheticViews.find<CollectionStatusLayout>(this, R.id.collectionStatusLayout)
