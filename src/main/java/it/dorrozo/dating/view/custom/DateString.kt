/*
 * Parses year, month and day strings into a zero-padded yyyy-MM-dd string. It checks each part in
 * turn and throws InvalidInputException carrying the index of the first bad field (0 year, 1
 * month, 2 day).
 */
package it.dorrozo.dating.view.custom

import java.util.Calendar
import java.util.Locale

object DateString {

    fun formatDate(year: String, month: String, day: String): String {
        val y = try {
            year.toInt()
        } catch (e: NumberFormatException) {
            throw InvalidInputException(year, 0)
        }
        val m = try {
            month.toInt()
        } catch (e: NumberFormatException) {
            throw InvalidInputException(month, 1)
        }
        val d = try {
            day.toInt()
        } catch (e: NumberFormatException) {
            throw InvalidInputException(day, 2)
        }
        if (y < 0) throw InvalidInputException(year, 0)
        if (m !in 1..12) throw InvalidInputException(month, 1)
        // The day of month is set to 1 first so the lenient Calendar cannot roll over before the
        // month length is taken. Without it, a current day of 31 with the month set to February
        // would roll into March. Year 2024, month 2 gives 29.
        val maxDays = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.YEAR, y)
            // Calendar months are zero-based
            set(Calendar.MONTH, m - 1)
        }.getActualMaximum(Calendar.DAY_OF_MONTH)
        if (d !in 1..maxDays) throw InvalidInputException(day, 2)
        // Locale.US keeps the digits ASCII, so 2024, 3, 5 becomes 2024-03-05.
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, d)
    }

    class InvalidStringException(dateString: String)
        : RuntimeException("$dateString non è nel formato yyyy-mm-dd")

    class InvalidInputException(input: String, val fieldIndex: Int)
        : RuntimeException(Messages.formatMessage(input, fieldIndex)) {

        private object Messages {

            fun formatMessage(input: String, fieldIndex: Int): String {
                return when(fieldIndex) {
                    0 -> "L'anno"
                    1 -> "Il mese"
                    2 -> "Il giorno"
                    else -> ""
                } + " '$input' non è valido"
            }
        }
    }
}
