/*
 * Wraps a RecyclerView declared in XML with loading, error and empty states. When inflation
 * finishes, the first RecyclerView child is moved into a SwipeRefreshLayout, and the progress
 * spinner, the error banner and the optional empty view are added after it, so each later child
 * draws above the earlier ones. showLoading, showError and showEmptyView then toggle those views,
 * and isLoading reports whether either loading indicator is active.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selneria.app.R
import androidx.core.view.isVisible
import it.dorrozo.dating.StyleableIds
import it.dorrozo.dating.util.inflate
import it.dorrozo.dating.view.helpers.EmptyStateView
import it.dorrozo.dating.view.helpers.ErrorMessageProvider
import it.dorrozo.dating.view.helpers.ErrorStateView
import it.dorrozo.dating.view.helpers.LoadingStateView
import org.jetbrains.anko.dip
import java.util.NoSuchElementException
import kotlin.properties.Delegates

class CollectionStatusLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CoordinatorLayout(context, attrs, defStyleAttr),
        EmptyStateView, LoadingStateView, ErrorStateView {

    val circularProgressBar = ProgressBar(context).apply {
        layoutParams = generateDefaultLayoutParams().apply {
            this.gravity = Gravity.CENTER
        }
        isIndeterminate = true
        visibility = View.GONE
    }

    val errorView = ActionBanner(context).apply {
        // The banner is 48dp tall and claims the top inset edge. The swipe layout dodges that
        // edge, so CoordinatorLayout shifts the list down instead of covering it while the banner
        // shows.
        layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(48)).apply {
            this.gravity = Gravity.TOP
            this.insetEdge = Gravity.TOP
        }
        setPulledDownInstant(false)
    }

    val swipeRefreshView = SwipeRefreshLayout(context).apply {
        layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            dodgeInsetEdges = Gravity.TOP
        }
        setColorSchemeResources(R.color.primary)
    }

    lateinit var recyclerView: RecyclerView

    var errorMessageProvider = ErrorMessageProvider(context)

    /**
     * Swapping the view removes the old one and adds the new one centered and hidden, so it
     * appears only through showEmptyView.
     */
    var emptyView: View? by Delegates.observable<View?>(null) { _, oldValue, newValue ->
        if (oldValue != null)
            removeView(oldValue)
        if (newValue != null) {
            addCenteredView(newValue)
            newValue.visibility = View.GONE
        }
    }

    init {
        // Reads the emptyLayout attribute. 0 means it is unset.
        // The array is recycled before the value is returned.
        val emptyViewId = context.obtainStyledAttributes(attrs, StyleableIds.CollectionStatusLayout, 0, 0).run {
            val result = getResourceId(R.styleable.CollectionStatusLayout_emptyLayout, 0)
            recycle()
            result
        }

        if (emptyViewId != 0) {
            // The observable setter attaches the inflated view.
            emptyView = inflate(emptyViewId)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Only the first RecyclerView among the XML children is used. If there is none, inflation
        // fails with NoSuchElementException.
        recyclerView = (0 until childCount).map(::getChildAt).firstOrNull { it is RecyclerView } as? RecyclerView
                ?: throw NoSuchElementException("No element matching predicate was found.")
        // It must leave this layout before it joins the swipe layout, since a view can have only
        // one parent.
        removeView(recyclerView)
        swipeRefreshView.addView(recyclerView)
        addView(swipeRefreshView)

        addView(circularProgressBar)
        addView(errorView)
        attachEmptyView()
    }

    private fun addCenteredView(view: View) {
        view.layoutParams = generateDefaultLayoutParams().apply {
            gravity = Gravity.CENTER
        }
        addView(view)
    }

    // Re-adds the empty view so that it is drawn above the other children
    private fun attachEmptyView() {
        if (emptyView != null) {
            removeView(emptyView!!)
            addView(emptyView)
        }
    }

    override val isLoading: Boolean
        get() = (swipeRefreshView.isRefreshing || circularProgressBar.visibility == View.VISIBLE)

    override fun showEmptyView(visible: Boolean) {
        emptyView?.let { it.isVisible = visible }
    }

    override fun showLoading(active: Boolean, showProgressBanner: Boolean) {
        // With active and showProgressBanner both true, the centered spinner shows. With active
        // alone, the pull-to-refresh indicator is used. When inactive, both are hidden, and the
        // two never show together.
        circularProgressBar.visibility = if (active && showProgressBanner) View.VISIBLE else View.GONE
        swipeRefreshView.isRefreshing = active && !showProgressBanner
    }

    override fun showError(active: Boolean, error: Throwable?) {
        // A banner that is already down stays down on a repeated error.
        if (active && !errorView.isPulledDown()) {
            errorView.contentText = errorMessageProvider.errorMessage(error)
            ProgressBannerActions.show(errorView)
        } else if (!active && errorView.isPulledDown()) {
            ProgressBannerActions.hide(errorView)
        }
    }
}
