/*
 * Lays out a single-line username followed by an age on one row, with an optional online indicator
 * after the age. The username shortens with an ellipsis when space runs out, but the age never
 * does. Text appearance and sizes come from XML attributes at construction or from the setters
 * afterwards.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds
import it.dorrozo.dating.util.setDrawablesRelative

class UsernameAgeView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Ending with an ellipsis lets a long username give up its space, so the age stays visible.
     */
    private val usernameView: TextView = AppCompatTextView(context).apply {
        id = View.generateViewId()
        gravity = Gravity.START
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * The age is never truncated, so it keeps its full width.
     */
    private val ageView: TextView = AppCompatTextView(context).apply {
        id = View.generateViewId()
        gravity = Gravity.START
        maxLines = 1
        ellipsize = null
    }

    /**
     * The drawable is loaded and tinted only the first time setOnline(true) needs it. It is null
     * if the resource cannot be loaded.
     */
    private val onlineDrawable: Drawable? by lazy {
        ContextCompat.getDrawable(context, R.drawable.online_status)
                ?.also { DrawableCompat.setTint(it, ContextCompat.getColor(context, R.color.online)) }
    }

    fun setAge(age: Int) {
        ageView.text = age.toString()
    }

    fun setAgeTextAppearance(resId: Int) {
        TextViewCompat.setTextAppearance(ageView, resId)
    }

    /**
     * Sizes passed here are in sp, while the XML size attributes in init are applied in px.
     */
    fun setAgeTextSize(size: Float) {
        ageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    fun setOnline(online: Boolean) {
        if (online) {
            // The indicator goes at the end of the age text, and passing false clears it.
            ageView.setDrawablesRelative(4, endOfTheText = onlineDrawable)
        } else {
            ageView.setDrawablesRelative(endOfTheText = null)
        }
    }

    fun setUsername(username: CharSequence) {
        // The separator is appended here, so "Anna" is shown as "Anna, " directly before the age.
        usernameView.text = "$username, "
    }

    fun setUsernameTextAppearance(resId: Int) {
        TextViewCompat.setTextAppearance(usernameView, resId)
    }

    fun setUsernameTextSize(size: Float) {
        usernameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    /**
     * This block is placed after the property initializers so that both views and their generated
     * IDs already exist when the constraints refer to them.
     */
    init {
        usernameView.layoutParams = generateDefaultLayoutParams().apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            // Linking the username's end to the age's start, and the age's start back to the
            // username's end, forms a horizontal chain.
            endToStart = ageView.id
            // With this set, the wrap-content username is held within its constraints, so it
            // shrinks and ellipsizes instead of pushing the age out of bounds.
            constrainedWidth = true
            horizontalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED
            // A packed chain with zero bias keeps the pair side by side against the start edge.
            horizontalBias = 0f
        }
        ageView.layoutParams = generateDefaultLayoutParams().apply {
            startToEnd = usernameView.id
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        addView(ageView)
        addView(usernameView)

        // A value of zero means the attribute is unset. Appearances are applied before sizes, so
        // an explicit size attribute overrides the size in the appearance.
        context.obtainStyledAttributes(attrs, StyleableIds.UsernameAgeView, defStyleAttr, 0).apply {
            getResourceId(StyleableIds.UsernameAgeView_ageTextAppearance, 0).takeIf { it != 0 }
                    ?.let(this@UsernameAgeView::setAgeTextAppearance)
            getResourceId(StyleableIds.UsernameAgeView_usernameTextAppearance, 0).takeIf { it != 0 }
                    ?.let(this@UsernameAgeView::setUsernameTextAppearance)
            getDimension(StyleableIds.UsernameAgeView_usernameTextSize, 0f).takeIf { it != 0f }
                    ?.let { usernameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
            getDimension(StyleableIds.UsernameAgeView_ageTextSize, 0f).takeIf { it != 0f }
                    ?.let { ageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
            // The TypedArray must be recycled once its values have been read.
            recycle()
        }

        // Sample values are filled in only for the layout editor preview.
        if (isInEditMode) {
            setUsername("PrincipessaVampira")
            setAge(25)
        }
    }
}
