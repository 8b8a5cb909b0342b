/*
 * Wraps a text field with pattern checks set up from XML attributes. validate matches the field's
 * whole text against pattern. On failure it shows errorMessage as the layout's error and, if
 * requestFocus is set, moves focus to the field. Any edit in a child EditText clears the error
 * again, so an error stays visible only until the user types.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds

class FormTextInputLayout @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.textInputStyle
) : TextInputLayout(context, attrs, defStyleAttr) {

  var errorMessage: String?
  var pattern: Regex
  var requestFocus: Boolean

  init {
    val attributes = context.obtainStyledAttributes(
      attrs, StyleableIds.FormTextInputLayout, defStyleAttr, 0
    )
    errorMessage = attributes.getString(R.styleable.FormTextInputLayout_errorMessage)
    // Without a pattern attribute, any single-line text passes. Regex.matches needs the whole text
    // to fit, and '.' does not match line breaks, so "a\nb" fails.
    pattern = Regex(attributes.getString(R.styleable.FormTextInputLayout_pattern) ?: ".*")
    requestFocus = attributes.getBoolean(R.styleable.FormTextInputLayout_requestFocus, true)
    attributes.recycle()
  }

  override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
    super.addView(child, index, params)
    if (child is EditText) {
      child.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(
          s: CharSequence, start: Int, count: Int, after: Int
        ) {
          // This clears the layout's error, which showError sets, before each edit.
          error = null
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      })
    }
  }

  fun showError(error: String?) {
    this.error = error
    // A null error, such as a missing errorMessage attribute, only clears the layout's error and
    // never moves focus.
    if (error != null && requestFocus) {
      editText?.requestFocus()
    }
  }

  fun validate(): Boolean {
    val value = editText?.text
    // A layout without an EditText counts as invalid, so validate returns false and shows the
    // error.
    val result = value != null && pattern.matches(value)

    if (!result) {
      showErrorMessage()
    }
    return result
  }

  fun showErrorMessage() {
    showError(this.errorMessage)
  }
}
