/*
 * Tests the email login screen: a successful login, rejected credentials and the
 * forgotten-password dialog, each reached through openLogin. Accounts are created in the test
 * backend first and fields are filled by id. Results are checked on the backend account, in the
 * session held by Koin, in the soft-keyboard shadow, and in snackbars and toasts.
 */
package it.dorrozo.dating.access

import android.provider.Settings
import android.graphics.Color
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.selneria.app.R
import it.dorrozo.dating.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AccessTestBase() {

    /** The error style sets the action colour to white along with the error background. */
    private fun snackbarIsErrorStyled() = activity.findViewById<TextView>(R.id.snackbar_action).currentTextColor == Color.WHITE

    @Test
    fun emailLoginGoesHomeWithTheKeyboardHiddenAndTheDeviceId() {
        val anna = backend.createAccount("anna", "anna@example.com", "secret1")
        // The test expects this ANDROID_ID value to be recorded on the backend account after
        // login.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        openLogin()
        type(R.id.etUsernameOrEmail, "anna@example.com")
        type(R.id.etPassword, "secret1")
        val keyboard = activity.getSystemService(InputMethodManager::class.java)
        // The keyboard is opened first, so the assertion after login shows that the app hid it,
        // not merely that it was never shown.
        keyboard.showSoftInput(activity.findViewById(R.id.etPassword), 0)
        click(R.id.btnLoginWithEmail)
        waitForDestination(R.id.radarFragment)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertEquals("device-1", anna.deviceId)
        // The session is taken from the Koin container to check which user is signed in.
        assertEquals("anna", KoinContextHandler.get().get<SessionManager>().currentUser()?.username)
    }

    @Test
    fun wrongPasswordMarksBothFieldsAndAFacebookAccountIsToldSo() {
        backend.createAccount("anna", "anna@example.com", "secret1")
        backend.createAccount("bruno", "bruno@example.com", null) { facebookId = "fb-bruno" }
        openLogin()
        type(R.id.etUsernameOrEmail, "anna")
        type(R.id.etPassword, "wrong")
        // Pressing Done on the password field is expected to submit the form just as the login
        // button does.
        activity.findViewById<EditText>(R.id.etPassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitForSnackbar(R.string.login_error_invalid_credentials)
        // A wrong password gets the plain snackbar style. The Facebook-only account below gets the
        // error style, which is told apart by the white action colour.
        assertFalse(snackbarIsErrorStyled())
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.tilUsernameOrEmail).error)
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.tilPassword).error)

        // The password field keeps its wrong value. The new address belongs to an account that has
        // no password and is linked to Facebook, so a different message is expected.
        type(R.id.etUsernameOrEmail, "bruno@example.com")
        click(R.id.btnLoginWithEmail)
        waitForSnackbar(R.string.login_error_method_facebook)
        assertTrue(snackbarIsErrorStyled())
        assertEquals(R.id.loginFragment, destination)
    }

    @Test
    fun forgottenPasswordSendsTheEmailAndAnInvalidAddressKeepsTheDialog() {
        backend.createAccount("anna", "anna@example.com", "secret1")
        openLogin()
        click(R.id.btnForgotPassword)
        val dialog = dialog as AlertDialog
        // The dialog's input has the id android.R.id.edit. The !! fails the test at once if the
        // dialog has no such field.
        val address = dialog.findViewById<EditText>(android.R.id.edit)!!
        address.setText("anna@")
        // An incomplete address is expected to show the validation toast and leave the dialog
        // open, so the same dialog and field are reused for the second try.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.signup_validation_email_error) }
        assertTrue(dialog.isShowing)

        address.setText("anna@example.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.login_forgotten_pwd_email_sent) }
        // For an address of an existing account, the dialog closes after the email-sent toast.
        assertFalse(dialog.isShowing)
    }
}
