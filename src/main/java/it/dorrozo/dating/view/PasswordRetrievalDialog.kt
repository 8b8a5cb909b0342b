package it.dorrozo.dating.view

import android.content.Context
import android.content.DialogInterface
import androidx.lifecycle.LifecycleOwner
import com.selneria.app.R

/** Asks for the address to send the password reset e-mail to. */
class PasswordRetrievalDialog(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    onPositiveButtonClick: suspend (Context, DialogInterface, String) -> Unit
) : EmailEditDialog(context, lifecycleOwner, R.string.login_forgotten_pwd_title, onPositiveButtonClick)
