/*
 * Turns a RadioGroup into a horizontal row of equal-width choices. The constructor reads the texts
 * and a starting index from XML attributes. setItems makes one themed, auto-sizing button per
 * text. checkedChildIndex reads or sets the selection by child position. The row splits evenly
 * because weightSum is set to the item count and each button has weight 1.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.view.children
import androidx.core.view.get
import androidx.core.widget.TextViewCompat
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds
import org.jetbrains.anko.dip

class CustomRadioGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RadioGroup(context, attrs) {

    init {
        orientation = HORIZONTAL

        attrs
            .let { context.obtainStyledAttributes(it, StyleableIds.CustomRadioGroup, 0, 0) }
            .run {
                // A missing items attribute becomes an empty array, which then fails the range
                // check below.
                val items = getTextArray(R.styleable.CustomRadioGroup_items) ?: arrayOf()
                val checkedIndex = getInt(R.styleable.CustomRadioGroup_checkedIndex, 0)

                // The index must name an existing item, so an empty list always fails; with three
                // items only 0, 1 and 2 pass.
                require(checkedIndex >= 0 && items.size > checkedIndex) { "checkedIndex $checkedIndex out of range (size: ${items.size})" }

                weightSum = items.size.toFloat()
                setItems(*items)
                // This runs after setItems so that the child at checkedIndex already exists.
                checkedChildIndex = checkedIndex

                recycle()
            }
    }

    fun setItems(vararg texts: CharSequence) {
        if (texts.size < 2) {
            throw IllegalArgumentException("Servono minimo due RadioButton")
        }

        val params = LayoutParams(0, LayoutParams.MATCH_PARENT)
            .apply { weight = 1f }

        // This runs before the new buttons are added, so it only reaches buttons already in the
        // group; on an empty group the setter ignores it.
        checkedChildIndex = 1

        texts.forEachIndexed { index, item ->
            val background = when (index) {
                0 -> R.drawable.radio_button_background_left
                texts.lastIndex -> R.drawable.radio_button_background_right
                else -> R.drawable.radio_button_background_center
            }

            ContextThemeWrapper(context, R.style.CustomRadioButtonTheme).run {
                AppCompatRadioButton(this, null)
                    .apply {
                        // To fit, the text shrinks from 16 sp down to 10 sp in 1 sp steps, within
                        // the two lines allowed below.
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 10, 16, 1, TypedValue.COMPLEX_UNIT_SP)
                        setBackgroundResource(background)
                        text = item
                        maxLines = 2
                        layoutParams = params
                        isClickable = true

                        val startPadding = this@CustomRadioGroup.context.dip(4)
                        val endPadding = this@CustomRadioGroup.context.dip(4)

                        setPadding(startPadding, paddingTop, endPadding, paddingBottom)
                    }
            }.run(::addView)
        }
    }

    var checkedChildIndex: Int
        get() {
            // Returns the position of the first checked RadioButton, skipping other child types;
            // -1 means nothing is checked.
            children.forEach { child ->
                when (child) {
                    is RadioButton -> {
                        if (child.isChecked) {
                            return indexOfChild(child)
                        }
                    }
                }
            }
            return -1
        }

        set(index) {
            val count = childCount
            // Out-of-range indexes are ignored; checking a button lets RadioGroup uncheck the
            // previous one.
            if (index >= 0 && count > index) {
                (this[index] as RadioButton).isChecked = true
            }
        }
}
