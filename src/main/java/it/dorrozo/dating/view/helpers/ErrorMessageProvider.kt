package it.dorrozo.dating.view.helpers

import android.content.Context
import com.selneria.app.R
import java.io.IOException

/** The text that tells the user what went wrong: no connection, or a generic failure. */
class ErrorMessageProvider(private val context: Context) {

    fun errorMessage(error: Throwable?): CharSequence = context.getString(
        if (error is IOException) R.string.error_no_connection else R.string.error_generic_text
    )

    operator fun invoke(error: Throwable?) = errorMessage(error)
}
