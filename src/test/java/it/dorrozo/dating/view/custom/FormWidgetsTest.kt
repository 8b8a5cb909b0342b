/*
 * Builds the custom form widgets in code inside one Robolectric activity per test and checks what
 * they show and give back. The date selector is tested for its field order under a chosen default
 * locale, for reading and writing dateString, for marking an error on one field and clearing it on
 * the next edit, and for moving focus as digits are typed. FormTextInputLayout is tested for
 * matching its pattern and showing its error, and ProgressButton for swapping its text for a
 * spinner. Each test that changes the default locale gets it put back afterwards.
 */
package it.dorrozo.dating.view.custom

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.util.ControlLevels
import it.dorrozo.dating.util.getControlLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FormWidgetsTest {
    /**
     * JUnit builds a new instance for each test, so this is the locale from before that test;
     * restoreLocale sets it again after the test.
     */
    private val defaultLocale = Locale.getDefault()
    /**
     * Each test gets a new activity that is created, started and resumed.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun dateSelector(locale: Locale): DateSelectorViewV2 {
        // The default locale has to be set before the selector is built, because the field order
        // follows it.
        Locale.setDefault(locale)
        return DateSelectorViewV2(activity).also { activity.setContentView(it) }
    }

    private fun DateSelectorViewV2.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun dateSelectorOrdersFieldsByLocaleAndGivesTheDate() {
        // Italian dates are day/month/year, US ones month/day/year; the year is always last.
        dateSelector(Locale.ITALY).run {
            field(ViewIds.etL).setText("7")
            field(ViewIds.etM).setText("3")
            field(ViewIds.etR).setText("1990")
            // In the Italian order etL, etM, etR are day, month and year, so 7, 3, 1990 give
            // 1990-03-07.
            assertEquals("1990-03-07", dateString)
            assertEquals(context.getString(R.string.day), findViewById<TextView>(ViewIds.labelL).text)
        }
        dateSelector(Locale.US).run {
            // Setting the date fills the fields: in the US order 2001-12-25 puts month 12 in etL
            // and day 25 in etM.
            dateString = "2001-12-25"
            assertEquals("12", field(ViewIds.etL).text.toString())
            assertEquals("25", field(ViewIds.etM).text.toString())
        }
    }

    @Test
    fun dateSelectorShowsTheErrorOnTheBadFieldUntilTheNextEdit() {
        val view = dateSelector(Locale.ITALY)
        val red = ContextCompat.getColor(activity, R.color.design_default_color_error)
        val normal = ContextCompat.getColor(activity, R.color.text_color_primary)
        // The impossible date is stored without complaint and refused only when it is read back.
        view.dateString = "1990-02-30"
        val error = try {
            view.dateString; fail(); return
        } catch (e: DateString.InvalidInputException) {
            e
        }
        // The index follows the ISO order year 0, month 1, day 2, so 2 is the day, and in the
        // Italian layout that is etL. Index 1 below is the month, etM.
        assertEquals(2, error.fieldIndex)
        view.setError("data non valida", error)
        val tvError = view.findViewById<TextView>(ViewIds.tvError)
        assertEquals(View.VISIBLE, tvError.visibility)
        assertEquals("data non valida", tvError.text.toString())
        assertEquals(red, view.field(ViewIds.etL).currentTextColor)
        assertEquals(normal, view.field(ViewIds.etM).currentTextColor)
        // layer2's control level marks the whole selector invalid, while only the named field
        // turns red.
        assertEquals(ControlLevels.INVALID, view.findViewById<View>(ViewIds.layer2).getControlLevel())

        // A later error on another field leaves only that field red.
        view.setError("mese non valido", DateString.InvalidInputException("13", 1))
        assertEquals(normal, view.field(ViewIds.etL).currentTextColor)
        assertEquals(red, view.field(ViewIds.etM).currentTextColor)

        view.field(ViewIds.etL).setText("28")
        // INVISIBLE keeps the space of the error text. Any edit also resets the colours and the
        // level, and 28 makes the date valid.
        assertEquals(View.INVISIBLE, tvError.visibility)
        assertEquals(normal, view.field(ViewIds.etM).currentTextColor)
        assertEquals(ControlLevels.NORMAL, view.findViewById<View>(ViewIds.layer2).getControlLevel())
        assertEquals("1990-02-28", view.dateString)
    }

    @Test
    fun dateSelectorMovesFocusOnAfterTwoDigits() {
        val view = dateSelector(Locale.ITALY)
        view.field(ViewIds.etL).requestFocus()
        view.field(ViewIds.etL).setText("1")
        // One digit keeps the focus and two digits move it on; etR is last, so it keeps the focus
        // at two digits.
        assertTrue(view.field(ViewIds.etL).isFocused)
        view.field(ViewIds.etL).setText("12")
        assertTrue(view.field(ViewIds.etM).isFocused)
        view.field(ViewIds.etM).setText("05")
        assertTrue(view.field(ViewIds.etR).isFocused)
        view.field(ViewIds.etR).setText("19")
        assertTrue(view.field(ViewIds.etR).isFocused)
    }

    @Test
    fun formTextInputLayoutChecksThePatternAndShowsItsError() {
        val layout = FormTextInputLayout(activity)
        val editText = TextInputEditText(layout.context)
        layout.addView(editText)
        val other = EditText(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(other); addView(layout) })
        other.requestFocus()
        // At least eight characters: "short" has 5 and fails, "shortish" has 8 and passes.
        layout.pattern = Regex(".{8,}")
        layout.errorMessage = "almeno 8 caratteri"

        editText.setText("short")
        assertEquals(false, layout.validate())
        assertEquals("almeno 8 caratteri", layout.error.toString())
        // A failed validate moves the focus to the field, although another view held it.
        assertTrue(editText.isFocused)

        // Any edit clears the error; setError(null) from callers clears the same one.
        editText.setText("shortish")
        // The edit alone clears the error, before validate runs again.
        assertNull(layout.error)
        assertTrue(layout.validate())
        assertNull(layout.error)
    }

    @Test
    fun progressButtonSwapsItsTextForASpinnerWhileLoading() {
        val button = ProgressButton(activity).apply { id = View.generateViewId(); text = "Continua" }
        val parent = ConstraintLayout(activity).apply { addView(button) }
        activity.setContentView(parent)
        // The spinner sits beside the button in the ConstraintLayout parent and is found there as
        // its single ProgressBar.
        val spinner = (0 until parent.childCount).map(parent::getChildAt).filterIsInstance<ProgressBar>().single()

        button.startLoading()
        // A second startLoading must not lose the text: stopLoading still brings back "Continua"
        // and not the empty text.
        button.startLoading()
        assertEquals("", button.text.toString())
        assertEquals(false, button.isClickable)
        assertEquals(View.VISIBLE, spinner.visibility)

        button.stopLoading()
        assertEquals("Continua", button.text.toString())
        assertTrue(button.isClickable)
        assertEquals(View.INVISIBLE, spinner.visibility)
    }
}
