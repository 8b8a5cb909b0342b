/*
 * Tints, from the iconTint XML attribute, the compound drawables the view already holds when it is
 * built.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds

class IconTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            StyleableIds.IconTextView,
            defStyleAttr,
            0
        ).run {
            // Both the relative and the absolute drawables are tinted, since either set may hold
            // the icons. Icons set after construction are not tinted.
            getColorStateList(R.styleable.IconTextView_iconTint)?.let {
                for (drawable in compoundDrawablesRelative) {
                    drawable?.setTintList(it)
                }

                for (drawable in compoundDrawables) {
                    drawable?.setTintList(it)
                }
            }

            recycle()
        }
    }
}
