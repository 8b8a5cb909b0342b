package it.dorrozo.dating.menus

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.android.material.textfield.TextInputLayout
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.model.UserSettings
import it.dorrozo.dating.session.AccessViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountMenusTest : AppTestBase() {

    private fun newAccount(configure: Backend.Account.() -> Unit = {}) =
        backend.createAccount("anna", "anna@example.com", "secret1", configure)

    /**
     * [account] signed in, as the splash leaves a verified session, and [destination] opened the
     * way the user menu's items open theirs.
     */
    private fun open(account: Backend.Account, destination: Int) {
        launch()
        waitForDestination(R.id.accessFragment)
        signIn(account)
        KoinContextHandler.get().get<AccessViewModel>().setUser(backend.sessionUser(account))
        activity.findNavController(R.id.navHostMain).navigate(destination)
        waitForDestination(destination)
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        waitUntil { true }
    }

    private fun type(id: Int, text: String) = view<TextView>(id).setText(text)

    private fun error(id: Int) = view<TextInputLayout>(id).error?.toString()

    private val dialog: AlertDialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun Dialog.button(which: Int) = (this as AlertDialog).getButton(which)

    @Test
    fun passwordIsChanged() {
        val account = newAccount()
        open(account, R.id.settingsFragment)
        click(R.id.tvSettingsPassword)
        waitForDestination(R.id.passwordSettingsFragment)
        type(R.id.etOldPwd, "secret1")
        type(R.id.etNewPwd, "secret2")
        type(R.id.etConfirmPwd, "secret2")
        click(R.id.btnConfirmChangePwd)
        waitUntil { dialog.isShowing }

        assertEquals("secret2", account.password)
        assertEquals("", view<TextView>(R.id.etNewPwd).text.toString())
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun passwordFormChecksAndServerRefusals() {
        val account = newAccount()
        open(account, R.id.passwordSettingsFragment)

        // The new password must follow the rules: nothing is sent.
        type(R.id.etOldPwd, "secret1")
        type(R.id.etNewPwd, "abc")
        click(R.id.btnConfirmChangePwd)
        assertEquals(context.getString(R.string.change_pwd_new_error), error(R.id.textInputLayoutNewPwd))

        // The confirmation must be the new password, character for character.
        type(R.id.etNewPwd, "a.b.c.d")
        type(R.id.etConfirmPwd, "aXbXcXd")
        click(R.id.btnConfirmChangePwd)
        assertNull(error(R.id.textInputLayoutNewPwd))
        assertEquals(context.getString(R.string.change_pwd_confirm_error), error(R.id.textInputLayoutConfPwd))
        assertEquals("secret1", account.password)

        // 406: the current password is wrong.
        type(R.id.etOldPwd, "wrong1")
        type(R.id.etConfirmPwd, "a.b.c.d")
        click(R.id.btnConfirmChangePwd)
        waitUntil { error(R.id.textInputLayoutOldPwd) != null }
        assertEquals(context.getString(R.string.change_pwd_old_error), error(R.id.textInputLayoutOldPwd))

        // 400: the server refuses the new password (the current one again).
        type(R.id.etOldPwd, "secret1")
        type(R.id.etNewPwd, "secret1")
        type(R.id.etConfirmPwd, "secret1")
        click(R.id.btnConfirmChangePwd)
        waitUntil { error(R.id.textInputLayoutNewPwd) != null }
        assertEquals(context.getString(R.string.change_pwd_invalid), error(R.id.textInputLayoutNewPwd))

        // Any other refusal: a snackbar.
        backend.tokens.clear()
        type(R.id.etNewPwd, "secret9")
        type(R.id.etConfirmPwd, "secret9")
        click(R.id.btnConfirmChangePwd)
        waitUntil { activity.findViewById<TextView>(R.id.snackbar_text)?.text == context.getString(R.string.error_generic_text) }
        assertEquals("secret1", account.password)
    }

    @Test
    fun helpShowsTheVersionAndDeletesAnAccountWithoutSubscription() {
        val account = newAccount()
        open(account, R.id.helpFragment)
        assertEquals("3.2.1", view<TextView>(R.id.tvVersion).text)
        assertFalse(view<View>(R.id.btnHelpManageSub).isShown)

        click(R.id.btnHelpTos)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(context.getString(R.string.url_tos), browser.dataString)

        click(R.id.btnHelpDeleteAccount)
        dialog.button(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { account !in backend.accounts }
        assertTrue(activity.isFinishing)
        assertNull(KoinContextHandler.get().get<AccessViewModel>().token)
    }

    @Test
    fun helpOffersSubscribersTheStoreInsteadOfDeletion() {
        val account = newAccount { subEnd = System.currentTimeMillis() / 1000 + 86_400 }
        open(account, R.id.helpFragment)
        assertFalse(view<Button>(R.id.btnHelpDeleteAccount).isEnabled)
        assertTrue(view<View>(R.id.tvDeleteAccountDisabledHint).isShown)

        click(R.id.btnHelpManageSub)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.selneria.app", store.dataString)
        assertTrue(account in backend.accounts)
    }
}
