/*
 * Shows a numeric count in an inflated badge layout and refreshes the text each time count is
 * assigned.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.util.inflate

class CounterBadge @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(R.layout.view_counter_badge, true)
    }

    /**
     * The initial 0 never reaches the badge, because only assignments update the text.
     */
    var count: Int = 0
        set(value) {
            field = value
            updateBadgeText()
        }

    private fun updateBadgeText() {
        // Example: 7 shows "7" and 12 shows "9+". Negatives pass the check and print as they are.
        findViewById<TextView>(ViewIds.tvBadge).text = if (count <= 9) {
            "$count"
        } else {
            "9+"
        }
    }
}
