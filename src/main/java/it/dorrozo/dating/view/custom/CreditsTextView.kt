/*
 * Displays a credit balance as text beside a credits icon, styled in code with a selectable
 * background and a minimum size. setAccountStatus decides visibility and clickability, and the
 * overridden setOnClickListener keeps that clickability when a listener is attached.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.selneria.app.R
import it.dorrozo.dating.util.openAskCreditsDialogOnClick
import org.jetbrains.anko.dip
import kotlin.math.roundToInt

class CreditsTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        minHeight = resources.getDimension(R.dimen.home_toolbar_profile_size).roundToInt()
        val outValue = TypedValue()
        // Resolves the theme's selectable background attribute to a resource id, so taps show the
        // themed feedback.
        context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
        minWidth = dip(64)
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_credits_16dp, 0, 0, 0)
        compoundDrawablePadding = dip(4)
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setCredits(n: Int) {
        // Negative balances show as "0", so -5 displays "0" while 12 displays "12".
        if (n < 0) {
            text = "0"
        } else {
            text = "$n"
        }
    }

    fun setAccountStatus(status: Int) {
        when (status) {
            5 -> {
                visibility = View.INVISIBLE
                isClickable = false
            }
            else -> {
                // Clickability follows the value returned by openAskCreditsDialogOnClick for this
                // status.
                isClickable = openAskCreditsDialogOnClick(status)
                visibility = View.VISIBLE
            }
        }
    }

    // Keeps the clickable state set by setAccountStatus
    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        val wasClickable = isClickable
        // View.setOnClickListener makes the view clickable, so the earlier value is restored
        // afterwards.
        super.setOnClickListener(onClickListener)
        isClickable = wasClickable
    }
}
