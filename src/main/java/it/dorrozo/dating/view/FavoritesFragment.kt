/*
 * Shows favorite users in a grid: FavoritesViewModel.data feeds FavoritesAdapter, and
 * ListStateManager binds that adapter and viewModel.state to collectionStatusLayout, whose empty
 * view is inflated here. Swipe-to-refresh calls viewModel.refresh(). Item clicks reach
 * onFavoriteUserClickListener, which navigates for details or chat, or posts a like and may open
 * the unlimited-match dialog. All wiring happens in onViewCreated against viewLifecycleOwner, so
 * observers and coroutines end with the view rather than the fragment.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.selneria.app.R
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.interaction.ActionSuccess
import it.dorrozo.dating.interaction.isLimitReached
import it.dorrozo.dating.view.custom.GridSpacingDecoration
import it.dorrozo.dating.view.helpers.ListStateManager
import it.dorrozo.dating.viewmodel.FavoritesViewModel
import it.dorrozo.dating.viewmodel.UserPresenter
import kotlinx.android.synthetic.main.fragment_favorites.*
import kotlinx.coroutines.launch
import org.jetbrains.anko.dip
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class FavoritesFragment : Fragment(R.layout.fragment_favorites) {
    private val viewModel by viewModel<FavoritesViewModel>()
    /** One loader for each view, bound to that view's lifecycle: set in onViewCreated. */
    private lateinit var imageLoader: ImageLoader

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run before the adapter is built, because the adapter receives this loader.
        imageLoader = get { parametersOf(viewLifecycleOwner) }
        val favoriteAdapter = FavoritesAdapter(imageLoader, ::onFavoriteUserClickListener)
        favRecyclerView.run {
            adapter = favoriteAdapter
            val spacingPx = context.dip(8)
            // Assumes the layout file assigns a GridLayoutManager; any other manager throws
            // ClassCastException. Using its span count keeps the spacing in step with the column
            // count.
            val columnCount = (layoutManager as GridLayoutManager).spanCount
            addItemDecoration(GridSpacingDecoration(spacingPx, columnCount))
        }

        // Bound to the view's lifecycle, so list updates stop once the view is destroyed, even
        // though the fragment may live on.
        viewModel.data.observe(viewLifecycleOwner::getLifecycle, favoriteAdapter::submitList)

        // Set favorites empty view
        val favoritesEmptyLayout = layoutInflater.inflate(
            R.layout.view_empty_favorites,
            collectionStatusLayout,
            false
        )

        // Constraining all four edges to the parent centers the empty view when it sits inside a
        // ConstraintLayout.
        favoritesEmptyLayout.layoutParams =
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }

        collectionStatusLayout.apply {
            emptyView = favoritesEmptyLayout
            // The manager is not stored in a field; bind ties it to the view's lifecycle.
            ListStateManager(this)
                .apply {
                    bind(favoriteAdapter, viewLifecycleOwner, viewModel.state)
                }

            swipeRefreshView.setOnRefreshListener {
                viewModel.refresh()
            }
        }
    }

    /**
     * Click types not matched below are ignored.
     */
    private fun onFavoriteUserClickListener(userItem: UserPresenter, clickType: UserClickEvent) {
        when {
            clickType == UserClickEvent.OPEN_DETAILS -> {
                NavActions.profileAction(
                    userItem.user
                ).let(findNavController()::navigate)
            }

            clickType == UserClickEvent.OPEN_CHAT -> {
                NavActions.chatAction(userItem.user)
                    .let(findNavController()::navigate)
            }
            clickType == UserClickEvent.LIKE -> {
                // Scoped to the view, so the coroutine is cancelled if the view is destroyed while
                // postLike is pending.
                viewLifecycleOwner.lifecycleScope.launch {
                    val actionResult = viewModel.postLike(userItem)
                    val shouldPushPremiumPurchase =
                        if (actionResult is ActionSuccess) isLimitReached(actionResult) else false
                    if (shouldPushPremiumPurchase) {
                        // activity is null when the fragment is detached, and then no dialog is
                        // shown.
                        activity?.let { FeatureDialog(it, Feature.UNLIMITED_MATCH).show() }
                    }
                }
            }
        }
    }
}
