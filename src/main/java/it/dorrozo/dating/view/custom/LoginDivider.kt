/*
 * Inflates the view_login_divider layout into itself when it is built, and adds no behaviour of
 * its own.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.selneria.app.R
import it.dorrozo.dating.util.inflate

class LoginDivider @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  init {
    inflate(R.layout.view_login_divider, true)
  }
}
