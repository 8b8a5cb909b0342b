/*
 * Builds a toolbar row in code from three children: primary text at the start, a tinted icon at
 * the end, and secondary text between them that shrinks and ends with an ellipsis when space runs
 * short. A tap on the icon or anywhere on the row calls onToggleClickListener. animateIcon swaps
 * the icon between the filter and clear drawables with a shrink-and-grow animation. The texts can
 * be set directly or kept in sync with a LiveData of FilterToolbarContent through observe.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updateMarginsRelative
import androidx.core.widget.TextViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.selneria.app.R
import org.jetbrains.anko.attr
import org.jetbrains.anko.dip

class FilterToolbar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    private val iconView: ImageView
    private val primaryTextView: TextView
    private val secondaryTextView: TextView

    /**
     * filterIconRes is the starting icon, and clearIconRes is the one shown after
     * animateIcon(true).
     */
    private val filterIconRes = R.drawable.ic_tune_24dp
    private val clearIconRes = R.drawable.ic_clear_24dp
    private val interpolator = FastOutSlowInInterpolator()

    var onToggleClickListener: (() -> Unit)? = null

    /**
     * The getter falls back to an empty string when the view holds no text, so callers always get
     * a non-null value.
     */
    var primaryText: CharSequence
        get() = primaryTextView.text ?: ""
        set(value) {
            primaryTextView.text = value
        }

    var secondaryText: CharSequence
        get() = secondaryTextView.text ?: ""
        set(value) {
            secondaryTextView.text = value
        }

    init {
        iconView = AppCompatImageView(context).apply {
            // Each child gets a generated id because ConstraintLayout constraints refer to sibling
            // views by id.
            id = View.generateViewId()
            layoutParams = generateDefaultLayoutParams().apply {
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                verticalBias = 0.5f
                updateMarginsRelative(end = dip(16))
            }
            setImageResource(filterIconRes)
            // The tint is the theme's textColorSecondary attribute, resolved to its resource id
            // and then to a single colour.
            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context,
                            context.attr(android.R.attr.textColorSecondary).resourceId))
        }
        addView(iconView)

        primaryTextView = AppCompatTextView(context).apply {
            id = View.generateViewId()
            TextViewCompat.setTextAppearance(this, R.style.TextAppearance_MaterialComponents_Body1)
            layoutParams = generateDefaultLayoutParams().apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                verticalBias = 0.5f
                updateMarginsRelative(start = dip(16))
            }
            maxLines = 1
        }
        addView(primaryTextView)

        // Created last because its constraints point at the ids of primaryTextView and iconView,
        // which must already be set.
        secondaryTextView = AppCompatTextView(context).apply {
            id = View.generateViewId()
            layoutParams = generateDefaultLayoutParams().apply {
                startToEnd = primaryTextView.id
                endToStart = iconView.id
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                // constrainedWidth keeps the wrap-content text inside the space between its two
                // anchors. horizontalBias 0 pins the text to the start of that space instead of
                // centring it.
                constrainedWidth = true
                horizontalBias = 0.0f
                verticalBias = 0.5f
                updateMarginsRelative(start = dip(16), end = dip(16))
            }
            gravity = Gravity.START
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        addView(secondaryTextView)

        iconView.setOnClickListener { onToggleClickListener?.invoke() }
        setOnClickListener { onToggleClickListener?.invoke() }
        // Sample text so the editor's layout preview shows a filled row.
        if (isInEditMode) {
            primaryText = "Donne, 18-60"
            secondaryText = "Terni"
        }
    }

    fun animateIcon(on: Boolean) {
        val newIconRes = if (on) clearIconRes else filterIconRes
        // Shrinks the icon to zero over 100 ms and swaps the drawable only when that step ends. It
        // then grows the icon back over another 100 ms, so the swap happens while the icon cannot
        // be seen.
        iconView.animate()
                .scaleY(0.0f)
                .scaleX(0.0f)
                .setInterpolator(interpolator)
                .setDuration(100L)
                .withEndAction {
                    iconView.setImageResource(newIconRes)
                    iconView.animate()
                            .scaleY(1.0f)
                            .scaleX(1.0f)
                            .setInterpolator(interpolator)
                            .setDuration(100L)
                            .start()
                }.start()
    }

    fun observe(lifecycleOwner: LifecycleOwner, liveData: LiveData<FilterToolbarContent>) {
        // Each emitted FilterToolbarContent overwrites both texts, for as long as the given
        // owner's lifecycle lets the observer run.
        liveData.observe(LifecycleOwner(lifecycleOwner::getLifecycle), Observer<FilterToolbarContent> {
            primaryText = it.primaryText
            secondaryText = it.secondaryText
        })
    }
}
