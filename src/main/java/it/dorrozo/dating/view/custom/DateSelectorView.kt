/*
 * Shows a birth date as year, month and day spinners, placed in the order the locale's default
 * date pattern uses. DateModel supplies the year range, the short month names and the day list for
 * each month, and it parses "YYYY-M-D" strings. Changing the month refills the day spinner and
 * clamps the chosen day. Each settled change reports the year, zero-based month and day through
 * onDateSelectedListener.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.util.createArrayAdapter
import it.dorrozo.dating.util.inflate
import it.dorrozo.dating.util.setOnItemSelectedListener
import it.dorrozo.dating.util.toDateString
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.min

class DateSelectorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    interface DateConstants {
        companion object PatternHolder {
            val datePattern = Regex("\\d{4}-\\d{1,2}-\\d{1,2}")
        }
    }

    class DateModel : DateConstants {
        /**
         * Pinned to day 1 so that changing only the month cannot overflow: on the 31st, setting a
         * 30-day month would roll a lenient Calendar into the following month.
         */
        private val calendar = Calendar.getInstance()
            .apply {
                set(Calendar.DAY_OF_MONTH, 1)
            }

        private var lastMonth = -1

        /**
         * shortMonths carries a blank thirteenth entry; filtering it out leaves twelve names whose
         * positions match Calendar month numbers.
         */
        private val monthNames: List<String> = DateFormatSymbols.getInstance()
            .shortMonths
            .filter(String::isNotBlank)

        /**
         * Years run from the current year minus 18 down to minus 80, newest first, giving 63
         * entries.
         */
        private val years: List<Int> = Calendar.getInstance()
            .run { get(Calendar.YEAR) }
            .run {
                // Calcola l'anno massimo che garantisce un'età minima di 18 anni.
                (this - 18 downTo this - 80).toList()
            }

        /**
         * This is declared after calendar and lastMonth because properties initialise in order;
         * the first call sees lastMonth -1 and builds January's 31 days.
         */
        private var days: List<Int> = getDaysInMonth(0)

        /**
         * Takes a zero-based month and caches the last result, so asking again for the same month
         * returns the stored list.
         */
        fun getDaysInMonth(month: Int): List<Int> = if (lastMonth != month) {
            calendar.set(Calendar.MONTH, month)
            (1..calendar.getActualMaximum(Calendar.DAY_OF_MONTH)).toList()
                .also {
                    days = it
                    lastMonth = month
                }
        } else {
            days
        }

        fun getMonthNames() = monthNames

        fun getYears() = years

        /**
         * @return Indice dell'anno in [years], mese e giorno a partire da 0.
         */
        fun parseDate(date: String) = if (DateConstants.datePattern.matches(date)) {
            date.split("-")
                .map(String::toInt)
                .run {
                    // For "YYYY-3-7" this gives the index of YYYY in years, then 2, then 6. A year
                    // outside the list gives -1, and month and day are not range-checked.
                    intArrayOf(years.indexOf(this[0]), this[1] - 1, this[2] - 1)
                }
        } else {
            throw IllegalArgumentException("input non valido, deve essere YYYY-M(M)-D(D)")
        }

        /**
         * @return 'd', 'm' e 'y' ordinati come nel pattern di data predefinito.
         */
        fun getFieldOrder() = SimpleDateFormat()
            .toPattern()
            .run {
                // Maps the first case-insensitive position of each letter to that letter, then
                // sorts by position. The pattern "d/M/yy" puts d at 0, m at 2 and y at 4, giving
                // d, m, y.
                mapOf(indexOf('d', ignoreCase = true) to 'd', indexOf('m', ignoreCase = true) to 'm', indexOf('y', ignoreCase = true) to 'y').toSortedMap()
            }
            .run {
                values.toCharArray()
            }
    }

    private class DaysAdapter(context: Context) : ArrayAdapter<Int>(context, R.layout.dropdown_item_default) {
        fun replaceDays(value: List<Int>) {
            clear()
            addAll(value)
        }
    }

    private val dateModel = DateModel()

    private val yearSpinner: Spinner
    private val monthSpinner: Spinner
    private val daySpinner: Spinner

    private val currentDay
        get() = daySpinner.selectedItem as? Int ?: 0

    private val currentMonth
        get() = monthSpinner.selectedItemPosition

    private val currentYear
        get() = yearSpinner.selectedItem as? Int ?: 0

    /**
     * The month is the spinner position, already zero-based as GregorianCalendar expects.
     */
    var selectedDate: String?
        get() = GregorianCalendar(currentYear, currentMonth, currentDay).run(GregorianCalendar::toDateString)

        set(value) {
            // A null value leaves the spinners unchanged; a string that does not match the pattern
            // throws from parseDate.
            value?.run(dateModel::parseDate)
                ?.apply {
                    yearSpinner.setSelection(this[0], false)
                    monthSpinner.setSelection(this[1], false)
                    // The day selection is posted so that it runs later on the UI thread, after
                    // the month change has had a chance to refill the day adapter.
                    daySpinner.post {
                        daySpinner.setSelection(this[2], false)
                    }
                }
        }

    private fun setDays(value: List<Int>) {
        (daySpinner.adapter as DaysAdapter).replaceDays(value)
    }

    var onDateSelectedListener: ((DateSelectorView, Int, Int, Int) -> Unit)? = null

    init {
        inflate(R.layout.view_birthday_selector, true)

        attrs.let { context.obtainStyledAttributes(it, StyleableIds.DateSelectorView, defStyleAttr, 0) }
            .run {
                val showLabel = getBoolean(R.styleable.DateSelectorView_hasLabel, false)
                val labelText = getString(R.styleable.DateSelectorView_labelText)

                // The label shows when hasLabel is true or labelText is set; with hasLabel alone
                // its text is set to null.
                if (showLabel || labelText != null) {
                    findViewById<TextView>(ViewIds.tvDateLabel)
                        .apply { text = labelText }
                } else {
                    findViewById<TextView>(ViewIds.tvDateLabel)
                        .apply { visibility = View.GONE }
                }

                recycle()
            }

        // order maps 'y', 'm' or 'd' to the spinner slot for its place in the locale order; any
        // other letter throws.
        val order = dateModel.getFieldOrder()
            .run {
                { c: Char ->
                    when (indexOf(c)) {
                        0 -> ViewIds.spinnerDate1
                        1 -> ViewIds.spinnerDate2
                        2 -> ViewIds.spinnerDate3
                        else -> throw IllegalArgumentException()
                    }
                }
            }

        yearSpinner = order('y')
            .run { findViewById<Spinner>(this) }

        monthSpinner = order('m')
            .run { findViewById<Spinner>(this) }

        daySpinner = order('d')
            .run { findViewById<Spinner>(this) }
            .apply {
                // The day list starts empty; only the month listener fills it.
                adapter = DaysAdapter(context)
            }

        monthSpinner.adapter = dateModel.getMonthNames()
            .run {
                createArrayAdapter(context, this)
            }

        yearSpinner.adapter = dateModel.getYears()
            .run {
                createArrayAdapter(context, this)
            }

        daySpinner.setOnItemSelectedListener { parent, view, position, id -> onDateSelectedListener?.invoke(this, currentYear, currentMonth, currentDay) }
        monthSpinner.setOnItemSelectedListener { parent, view, position, id ->
            val dayIndex = daySpinner.selectedItemPosition

            setDays(dateModel.getDaysInMonth(position))
            // The old day position is clamped to the new month: position 30 (the 31st) becomes 29
            // in a 30-day month. If it moved, setSelection fires the day listener, which reports
            // the date. Only the unchanged case reports here, so each month change reports once.
            val clampedDayIndex = min(daySpinner.count - 1, dayIndex)

            if (dayIndex != clampedDayIndex) {
                daySpinner.setSelection(clampedDayIndex)
            } else {
                onDateSelectedListener?.invoke(this, currentYear, currentMonth, currentDay)
            }
        }
        yearSpinner.setOnItemSelectedListener { parent, view, position, id -> onDateSelectedListener?.invoke(this, currentYear, currentMonth, currentDay) }
    }
}
