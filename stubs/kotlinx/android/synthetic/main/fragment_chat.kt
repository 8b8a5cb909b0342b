// Stand-in for the synthetic view properties of layout fragment_chat (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_chat

import android.widget.EditText
import android.widget.ViewSwitcher
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.selneria.app.R
import it.dorrozo.dating.view.custom.ActionBanner
import it.dorrozo.dating.view.custom.ChatToolbar
import kotlinx.android.synthetic.SyntheticViews

/**
 * Every read runs findViewById on the fragment's view again, where the plugin kept found views in
 * a cache.
 */
val Fragment.toolbar get() = SyntheticViews.find<ChatToolbar>(this, R.id.toolbar)
val Fragment.wsStatusBanner get() = SyntheticViews.find<ActionBanner>(this, R.id.wsStatusBanner)
val Fragment.httpStatusBanner get() = SyntheticViews.find<ActionBanner>(this, R.id.httpStatusBanner)
val Fragment.etMessage get() = SyntheticViews.find<EditText>(this, R.id.etMessage)
val Fragment.buttonSwitcher get() = SyntheticViews.find<ViewSwitcher>(this, R.id.buttonSwitcher)
val Fragment.messageListView get() = SyntheticViews.find<RecyclerView>(this, R.id.messageListView)
val Fragment.ibSend get() = SyntheticViews.find<MaterialButton>(this, R.id.ibSend)
val Fragment.ibGift get() = SyntheticViews.find<MaterialButton>(this, R.id.ibGift)
val Fragment.coordinator get() = SyntheticViews.find<CoordinatorLayout>(this, R.id.coordinator)
