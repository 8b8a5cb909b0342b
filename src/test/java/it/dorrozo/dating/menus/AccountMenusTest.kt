/*
 * Exercises the user menu and the screens it opens: settings, notification settings, password
 * change, help and logout. openMenu signs in, launches, and taps the bottom bar's profile item.
 * The menu is a dialog, so it is taken as Robolectric's latest dialog, and an item is clicked by
 * finding the text view with its title and clicking that view's parent. Screens are then driven
 * through view ids. Each action is checked against the backend account, the Room database, shared
 * preferences, WorkManager or the session manager.
 */
package it.dorrozo.dating.menus

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import backend.Backend
import com.google.android.material.textfield.TextInputLayout
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.model.FavoriteUser
import it.dorrozo.dating.model.Notification
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.User
import it.dorrozo.dating.model.UserSettings
import it.dorrozo.dating.model.room.AppDatabase
import it.dorrozo.dating.model.wm.FetchUserSettingsWork
import it.dorrozo.dating.session.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountMenusTest : AppTestBase() {

    /**
     * Reads the global Koin context on each access.
     */
    private val koin get() = KoinContextHandler.get()

    /**
     * Every test account has the same username and gender 2. The configure block runs after gender
     * is set, so it can change it.
     */
    private fun newAccount(configure: Backend.Account.() -> Unit = {}) =
        backend.createAccount("anna", "anna@example.com", "secret1") { gender = 2; configure() }

    /** Signs [account] in, starts the app and taps the bottom bar's profile item: the user menu. */
    private fun openMenu(account: Backend.Account): Dialog {
        signIn(account)
        launch()
        waitForDestination(R.id.radarFragment)
        click(R.id.userMenuFragment)
        waitForDestination(R.id.userMenuFragment)
        // The menu shows as a dialog, which is taken as the latest dialog. The non-null return
        // type makes this fail if there is none.
        return ShadowDialog.getLatestDialog()
    }

    /** The user menu's item titled [title]. */
    private fun open(account: Backend.Account, title: String, destination: Int) {
        // Taps the item in a fresh menu, then waits for the item's destination.
        openMenu(account).clickItem(title)
        waitForDestination(destination)
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals [text] exactly, or
     * null.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    private fun Dialog.clickItem(title: String) {
        (window!!.decorView.withText(title)!!.parent as View).performClick()
        waitUntil { true }
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the title of the toolbar with the given id on the current screen.
     */
    private fun title(toolbar: Int) = view<androidx.appcompat.widget.Toolbar>(toolbar).title.toString()


    private fun click(id: Int) {
        view<View>(id).performClick()
        waitUntil { true }
    }

    /**
     * Sets the text directly, without focus or key events.
     */
    private fun type(id: Int, text: String) = view<TextView>(id).setText(text)

    /**
     * Null when the field shows no error.
     */
    private fun error(id: Int) = view<TextInputLayout>(id).error?.toString()

    /**
     * The cast throws if the latest dialog is not an AlertDialog.
     */
    private val dialog: AlertDialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The row of the preference titled [title] on the notification settings screen. */
    private fun preferenceRow(title: String): View {
        // The preference list is the RecyclerView with id recycler_view inside the notification
        // screen's preferences container.
        val list = view<View>(R.id.notiSettingsPreferences).findViewById<RecyclerView>(R.id.recycler_view)
        // Only attached rows are searched; throws if no row has the title.
        return (0 until list.childCount).map(list::getChildAt)
            .first { it.findViewById<TextView>(android.R.id.title)?.text == title }
    }

    private fun switchOn(title: String) = preferenceRow(title).findViewById<CompoundButton>(R.id.switchWidget).isChecked

    /** The settings the screen asked the server for are in. */
    private fun fetched() = WorkManager.getInstance(context).getWorkInfosByTag(FetchUserSettingsWork::class.java.name).get().all { it.state.isFinished }

    @Test
    fun userMenuShowsTheAccountAndOpensItsScreens() {
        // Not premium, with a subscription on hold (status 2) and a rejected photo.
        val sheet = openMenu(newAccount { status = 2; photo = Photo(7, "", "", status = -1) })
        assertEquals("anna", sheet.text(R.id.tvUserMenuUsername))
        assertFalse(sheet.findViewById<View>(R.id.tvProfileSubEnd).isShown)
        val badge = sheet.findViewById<ImageView>(R.id.ivProfileBadge)
        assertTrue(badge.isShown)
        // The badge's drawable level is checked against the value 2 set as the status.
        assertEquals(2, badge.drawable.level)

        assertEquals(context.getString(R.string.help_manage_subscription), sheet.text(R.id.btnProfileCta))
        sheet.findViewById<View>(R.id.btnProfileCta).performClick()
        // The call-to-action starts an activity whose data is the store's subscription page.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/account/subscriptions"))

        sheet.clickItem("Settings")
        waitForDestination(R.id.settingsFragment)
        // Navigating from a menu item closes the menu sheet.
        assertFalse(sheet.isShowing)
        assertEquals("Settings", title(R.id.settingsToolbar))
    }

    @Test
    fun userMenuShowsPremium() {
        // subEnd is in seconds, while the expected date is formatted from milliseconds, hence end
        // * 1000.
        val end = System.currentTimeMillis() / 1000 + 86_400
        val sheet = openMenu(newAccount { subEnd = end })
        assertEquals(context.getString(R.string.premium), sheet.text(R.id.tvProfileStatus))
        assertEquals(context.getString(R.string.profile_sub_end, end * 1000), sheet.text(R.id.tvProfileSubEnd))
        assertFalse(sheet.findViewById<View>(R.id.btnProfileCta).isShown)
        assertTrue(sheet.findViewById<View>(R.id.ivProfileBadge).isShown)
    }

    @Test
    fun logoutEmptiesTheDatabaseAndEndsTheSession() {
        val database = koin.get<AppDatabase>()
        // The same user is saved both as a favourite and in a notification, so logout has rows to
        // delete from both tables.
        val user = User(10, "carla", 30, 2, 2.5, "full", "thumb", true, false, false, false, true, 0)
        runBlocking {
            database.getFavoriteUserDao().insert(FavoriteUser(user, true))
            database.getNotificationDao().insert(listOf(Notification(1, "visits", user, 100)))
        }
        open(newAccount(), "Log out", R.id.accessFragment)

        // Every listed table must be empty. The table name is the assertion message, so a failure
        // names the table.
        for (table in listOf("Chat", "ChatMessage", "Notification", "FavoriteUser")) {
            database.query("SELECT COUNT(*) FROM `$table`", null).use { it.moveToFirst(); assertEquals(table, 0, it.getInt(0)) }
        }
        assertNull(koin.get<SessionManager>().token)
        assertNull(koin.get<SessionManager>().currentUser())
    }

    @Test
    fun notificationSettingsComeFromTheServerAndChangesGoBack() {
        // The server's settings have one flag off; the screen is later expected to show Visits off
        // and Matches on.
        val account = newAccount { settings = UserSettings(true, false, true, true, true, true) }
        open(account, "Settings", R.id.settingsFragment)
        click(R.id.tvSettingsNotifications)
        waitForDestination(R.id.notificationsSettingsFragment)
        assertEquals("Notifications", title(R.id.notiSettingsToolbar))
        // Waits until the stored preferences hold the server's Visits value, which is off.
        waitUntil { !UserSettings.loadFromPrefs(context).visit }

        // Opened again, the screen shows what the server holds.
        activity.onBackPressed()
        waitForDestination(R.id.settingsFragment)
        click(R.id.tvSettingsNotifications)
        // Also waits for the settings fetch work to finish, so the switches show what the server
        // holds.
        waitUntil { preferenceRow("Visits").isShown && fetched() }
        assertFalse(switchOn("Visits"))
        assertTrue(switchOn("Matches"))

        // Tapping the row toggles Matches. The change must reach both the backend account and the
        // stored preference, and Visits must stay off.
        preferenceRow("Matches").performClick()
        waitUntil { !account.settings.matches }
        // The default passed is true, so reading false shows the preference was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(UserSettings.KEY_MATCHES, true))
        assertFalse(account.settings.visit)
    }

    @Test
    fun passwordIsChangedAndTheUserLogsInAgain() {
        val account = newAccount()
        open(account, "Settings", R.id.settingsFragment)
        click(R.id.tvSettingsPassword)
        waitForDestination(R.id.passwordSettingsFragment)
        assertEquals("Password", title(R.id.pwdSettingsToolbar))
        type(R.id.etOldPwd, "secret1")
        type(R.id.etNewPwd, "secret2")
        type(R.id.etConfirmPwd, "secret2")
        click(R.id.btnConfirmChangePwd)
        waitUntil { dialog.isShowing }

        assertEquals("secret2", account.password)
        // The new-password field is cleared after a successful change.
        assertEquals("", view<TextView>(R.id.etNewPwd).text.toString())
        // The dialog cannot be dismissed by back or an outside touch; only its button leads on to
        // login.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForDestination(R.id.loginFragment)
        assertNull(koin.get<SessionManager>().token)
    }

    @Test
    fun passwordFormChecksAndServerRefusals() {
        val account = newAccount()
        open(account, "Settings", R.id.settingsFragment)
        click(R.id.tvSettingsPassword)
        waitForDestination(R.id.passwordSettingsFragment)

        // The new password must follow the rules: nothing is sent.
        type(R.id.etOldPwd, "secret1")
        type(R.id.etNewPwd, "abc")
        click(R.id.btnConfirmChangePwd)
        // The short password is refused on the form; the backend password is checked unchanged
        // further down.
        assertEquals(context.getString(R.string.change_pwd_new_error), error(R.id.textInputLayoutNewPwd))

        // The confirmation must be the new password, character for character.
        type(R.id.etNewPwd, "a.b.c.d")
        type(R.id.etConfirmPwd, "aXbXcXd")
        click(R.id.btnConfirmChangePwd)
        // The new-password error clears once that field passes its rule.
        assertNull(error(R.id.textInputLayoutNewPwd))
        assertEquals(context.getString(R.string.change_pwd_confirm_error), error(R.id.textInputLayoutConfPwd))
        assertEquals("secret1", account.password)

        // 406: the current password is wrong.
        type(R.id.etOldPwd, "wrong1")
        type(R.id.etConfirmPwd, "a.b.c.d")
        click(R.id.btnConfirmChangePwd)
        // The wrong current password is only known from the server's answer, so this waits for the
        // error to appear.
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
        // The safe call covers the time before the snackbar exists.
        waitUntil { view<TextView>(R.id.snackbar_text)?.text == context.getString(R.string.error_generic_text) }
        assertEquals("secret1", account.password)
    }

    @Test
    fun helpShowsTheVersionAndDeletesAnAccountWithoutSubscription() {
        val account = newAccount()
        open(account, "Help", R.id.helpFragment)
        assertEquals("Help", title(R.id.helpToolbar))
        assertEquals("3.2.1", view<TextView>(R.id.tvVersion).text)
        assertFalse(view<View>(R.id.btnHelpManageSub).isShown)

        click(R.id.btnHelpTos)
        // Takes the next started intent off the shadow activity's queue.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(context.getString(R.string.url_tos), browser.dataString)

        click(R.id.btnHelpDeleteAccount)
        // Confirms the deletion. The test then waits until the account is gone from the backend,
        // and checks that the activity finishes and the token is cleared.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { account !in backend.accounts }
        assertTrue(activity.isFinishing)
        assertNull(koin.get<SessionManager>().token)
    }

    @Test
    fun helpOffersSubscribersTheStoreInsteadOfDeletion() {
        val account = newAccount { subEnd = System.currentTimeMillis() / 1000 + 86_400 }
        open(account, "Help", R.id.helpFragment)
        // With an active subscription the delete button is disabled and a hint is shown; the
        // manage button opens the store's subscription page for the app's package instead.
        assertFalse(view<Button>(R.id.btnHelpDeleteAccount).isEnabled)
        assertTrue(view<View>(R.id.tvDeleteAccountDisabledHint).isShown)

        click(R.id.btnHelpManageSub)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.selneria.app", store.dataString)
        // Nothing is deleted on this path; the account stays on the backend.
        assertTrue(account in backend.accounts)
    }
}
