/*
 * Shows an AlertDialog with a single e-mail field and hands the trimmed text to a suspending
 * callback. It also turns a Retrofit HttpException into a message for the user. show() sets the OK
 * button's listener only after the dialog is shown, so OK does not close the dialog by itself.
 */
package it.dorrozo.dating.view

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import com.selneria.app.R
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Asks for an e-mail address. OK runs [onPositive] with it in [lifecycleOwner]'s scope; the dialog
 * stays open until [onPositive] dismisses it.
 */
open class EmailEditDialog(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    @StringRes private val title: Int = R.string.signup_verify_edit_email,
    private val onPositive: suspend (Context, DialogInterface, String) -> Unit
) {
    fun show() {
        val input = EditText(context).apply {
            id = android.R.id.edit
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setHint(R.string.login_hint_email)
        }
        // OK gets a null listener here because the real one is set on the button below, and
        // getButton returns the button only after show() has run.
        val dialog = AlertDialog.Builder(context).setTitle(title).setView(input)
            .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Each tap launches a new coroutine, so tapping again during a slow onPositive runs it
            // again. The coroutine is cancelled with the owner's lifecycle.
            lifecycleOwner.lifecycleScope.launch { onPositive(context, dialog, input.text.toString().trim()) }
        }
    }

    companion object {
        /** The message the server gives with a refused request, else the generic error text. */
        fun format(e: HttpException, ctx: Context): String = runCatching {
            // Any failure lands in runCatching and yields the generic text: no response, no error
            // body, a body that is not a JSON object, or no "message" member. Reading the body
            // consumes it.
            JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject.get("message").asString
        }.getOrNull() ?: ctx.getString(R.string.error_generic_text)
    }
}
