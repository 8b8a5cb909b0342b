/*
 * Builds, in code, a vertical pair of a label above a Spinner and fills both from XML attributes.
 * It exposes the spinner's selection, listener and items through its own properties, so callers
 * never reach the spinner directly.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds
import kotlin.math.roundToInt
import org.jetbrains.anko.dip

class LabelledSpinnerItem @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

  private val label: TextView
  private val spinner: Spinner

  init {
    orientation = VERTICAL
    // Lets the layout itself take focus when it is touched.
    isFocusableInTouchMode = true

    label = AppCompatTextView(context)
    // New params start with zero margins, so only a 4dp gap below the label is added.
    LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      .let { layoutParams ->
        layoutParams.setMargins(
          layoutParams.leftMargin,
          layoutParams.topMargin,
          layoutParams.rightMargin,
          context.dip(4)
        )
        label.layoutParams = layoutParams
      }
    addView(label)

    spinner = Spinner(context)
    // The spinner spans the full width. Its height comes from the dimension, rounded to whole
    // pixels, so 47.6 becomes 48.
    spinner.layoutParams = LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      resources.getDimension(R.dimen.control_min_height).roundToInt()
    )
    addView(spinner)

    context.obtainStyledAttributes(attrs, StyleableIds.LabelledSpinnerItem, defStyleAttr, 0).let {
      val labelText = it.getString(R.styleable.LabelledSpinnerItem_label)
      val listItems = it.getTextArray(R.styleable.LabelledSpinnerItem_spinnerItems)
      if (labelText != null) label.text = labelText
      // Without spinnerItems, the spinner has no adapter until setItems is called.
      if (listItems != null) {
        spinner.adapter = ArrayAdapter(context, R.layout.dropdown_item_default, listItems)
      }
      it.recycle()
    }
  }

  var selectedIndex: Int
    get() = spinner.selectedItemPosition
    set(value) {
      // Passing false skips the selection animation.
      spinner.setSelection(value, false)
    }

  var onItemSelectedListener: AdapterView.OnItemSelectedListener?
    get() = spinner.onItemSelectedListener
    set(value) {
      spinner.onItemSelectedListener = value
    }

  fun setItems(items: List<String>) {
    // Replaces any earlier adapter and uses the platform dropdown layout rather than the one used
    // for items from XML.
    spinner.adapter =
      ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items)
  }

  fun setLabel(text: CharSequence) {
    label.text = text
  }
}
