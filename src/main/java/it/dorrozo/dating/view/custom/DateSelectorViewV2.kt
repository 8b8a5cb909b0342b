/*
 * Offers a three-field date entry and turns it into a validated yyyy-MM-dd string through
 * DateString. The year always sits in the right field, while day and month fill the left and
 * middle fields in the order of the locale's default date pattern, and the labels follow that
 * order. Filling a two-digit field moves focus to the right, and any edit clears an error that is
 * shown. Callers read dateString, catch DateString.InvalidInputException and pass it to setError,
 * which colours the field the exception names.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.util.ControlLevel
import it.dorrozo.dating.util.inflate
import it.dorrozo.dating.util.setControlLevel
import java.text.SimpleDateFormat

class DateSelectorViewV2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Lets the watchers call setError(null) only on the first edit after an error, not on every
     * keystroke.
     */
    private var hasError = false
    /**
     * Declared above the init block, so it is set before that block runs and the field and label
     * assignments can branch on it.
     */
    private val monthFirst = detectMonthFirst()
    private val yearField: EditText
    private val monthField: EditText
    private val dayField: EditText

    var dateString: String
        get() {
            val day = dayField.text.toString()
            val month = monthField.text.toString()
            val year = yearField.text.toString()
            return DateString.formatDate(year, month, day)
        }
        set(value) {
            // Only the split into three parts is checked here, so 2023-02-30 is accepted and fails
            // only when dateString is read back.
            val comps = value.split("-")
            if (comps.size != 3) throw DateString.InvalidStringException(value)
            yearField.setText(comps[0])
            monthField.setText(comps[1])
            dayField.setText(comps[2])
        }

    init {
        // Inflation has to come first so findViewById can find the fields, and the fields are
        // assigned before the setup calls that use them.
        inflate(R.layout.view_date_selector, true)
        yearField = findViewById(ViewIds.etR)
        // With month first, etL holds the month and etM the day; otherwise the two swap.
        if (monthFirst) {
            dayField = findViewById(ViewIds.etM)
            monthField = findViewById(ViewIds.etL)
        } else {
            monthField = findViewById(ViewIds.etM)
            dayField = findViewById(ViewIds.etL)
        }
        setupHints()
        setupLabels()
        setupTextWatchers()
        setupFocusListeners()
    }

    private fun applyTextColor() {
        val color = ContextCompat.getColor(context, R.color.text_color_primary)
        yearField.setTextColor(color)
        monthField.setTextColor(color)
        dayField.setTextColor(color)
    }

    private fun setupFocusListeners() {
        val listener: (View, Boolean) -> Unit = { _, hasFocus ->
            findViewById<View>(ViewIds.layer2).isActivated = hasFocus
        }
        findViewById<EditText>(ViewIds.etL).onFocusChangeListener = View.OnFocusChangeListener(listener)
        findViewById<EditText>(ViewIds.etM).onFocusChangeListener = View.OnFocusChangeListener(listener)
        findViewById<EditText>(ViewIds.etR).onFocusChangeListener = View.OnFocusChangeListener(listener)
    }

    private fun setupLabels() {
        findViewById<TextView>(ViewIds.labelR).setText(R.string.year)
        if (monthFirst) {
            findViewById<TextView>(ViewIds.labelL).setText(R.string.month)
            findViewById<TextView>(ViewIds.labelM).setText(R.string.day)
        } else {
            findViewById<TextView>(ViewIds.labelM).setText(R.string.month)
            findViewById<TextView>(ViewIds.labelL).setText(R.string.day)
        }
    }

    private fun setupHints() {
        dayField.hint = context.getString(R.string.date_placeholder_day)
        monthField.hint = context.getString(R.string.date_placeholder_month)
        yearField.hint = context.getString(R.string.date_placeholder_year)
    }

    private fun setupTextWatchers() {
        val handler: (CharSequence?, Int, Int, Int) -> Unit = { _, _, _, _ ->
            if (hasError) {
                setError(null)
            }
        }
        findViewById<EditText>(ViewIds.etL).addTextChangedListener(LeftFieldWatcher(handler, this))
        findViewById<EditText>(ViewIds.etM).addTextChangedListener(MiddleFieldWatcher(handler, this))
        findViewById<EditText>(ViewIds.etR).addTextChangedListener(RightFieldWatcher(handler))
    }

    private fun detectMonthFirst(): Boolean {
        // A SimpleDateFormat built with no arguments uses the default locale's short pattern, so
        // the order of 'M' and 'd' follows the user's locale.
        val format = SimpleDateFormat()
        val pattern = format.toPattern()
        // 'M' is the month ('m' the minutes): month first when it comes before the day.
        return pattern.indexOf('M') < pattern.indexOf('d')
    }

    /**
     * A non-null message shows the error text and sets the error control level on layer2. Null
     * hides the text but keeps its space, and it restores the normal level.
     */
    fun setError(message: CharSequence?, e: DateString.InvalidInputException? = null) {
        if (message != null) {
            hasError = true
            findViewById<TextView>(ViewIds.tvError).apply {
                visibility = View.VISIBLE
                text = message
            }
            findViewById<View>(ViewIds.layer2).setControlLevel(ControlLevel.error())
        } else {
            hasError = false
            findViewById<TextView>(ViewIds.tvError).apply {
                visibility = View.INVISIBLE
                text = null
            }
            findViewById<View>(ViewIds.layer2).setControlLevel(ControlLevel.normal())
        }
        // All three fields go back to the primary colour, which clears an earlier highlight, then
        // the field the error names turns red.
        applyTextColor()
        e?.let(this::highlightErrorField)
    }

    fun setErrorFromResource(@StringRes resId: Int, e: DateString.InvalidInputException?) {
        setError(context.getString(resId), e)
    }

    private fun highlightErrorField(e: DateString.InvalidInputException) {
        // Indices follow formatDate: 0 is the year, 1 the month and 2 the day. Any other index
        // leaves every field in the primary colour.
        val editText = when (e.fieldIndex) {
            0 -> yearField
            1 -> monthField
            2 -> dayField
            else -> return
        }
        editText.setTextColor(ContextCompat.getColor(context, R.color.design_default_color_error))
    }
}
