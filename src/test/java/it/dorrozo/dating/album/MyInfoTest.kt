/*
 * Tests the my-info form: loading it, editing and saving it, and the username checks made on the
 * device and on the server. @Before sets two info fields on the backend account, and the form is
 * expected to show them once it and its city list are filled. Saving goes through the toolbar menu
 * item, and the result is checked on the backend account.
 */
package it.dorrozo.dating.album

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.selneria.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** My info, from the user menu: "me" lives in Milano and says a word about themselves. */
class MyInfoTest : MyAccountTestBase() {

    @Before
    fun info() {
        me.info.aboutMe = "Hi there"
        me.info.height = 170
    }

    fun field(id: Int) = view<EditText>(id)

    fun openMyInfo() {
        openFromUserMenu(R.id.userInfoFragment)
        // The city spinner fills separately from the profile fields. Both must be ready before any
        // field is edited or checked.
        waitUntil { field(R.id.uinfoEtUsername).text.toString() == "me" && view<Spinner>(R.id.spinnerCities).count > 0 }
    }

    fun save() = view<Toolbar>(R.id.userProfileToolbar).menu.performIdentifierAction(R.id.menu_user_profile_save, 0)

    @Test
    fun myInfoIsLoadedEditedAndSaved() {
        startSignedIn()
        // While the server refuses the session, my info can't be loaded: a dialog goes back.
        val tokens = backend.tokens.toMap()
        backend.tokens.clear()
        openFromUserMenu(R.id.userInfoFragment)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == context.getString(R.string.error_data_not_loaded) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForDestination(R.id.radarFragment)

        // Putting the tokens back makes the same session valid again without signing in anew.
        backend.tokens += tokens
        openMyInfo()
        assertEquals("Hi there", field(R.id.uinfoEtAboutMe).text.toString())
        assertEquals("170", field(R.id.uinfoEtHeight).text.toString())
        assertFalse(view<View>(R.id.userInfoProgressOverlay).isShown)
        field(R.id.uinfoEtUsername).setText("me_again")
        field(R.id.uinfoEtAboutMe).setText("Climbing")
        field(R.id.uinfoEtWeight).setText("62")
        // Choosing the second state reloads the cities. The wait makes sure the selected city is
        // Roma before saving.
        view<Spinner>(R.id.spinnerStates).setSelection(1)
        waitUntil { view<Spinner>(R.id.spinnerCities).selectedItem?.toString() == "Roma" }
        save()
        waitUntil { snackbarText() == context.getString(R.string.user_info_changes_saved) }
        // The values are read back from the backend account in the order username, city, about me,
        // height, weight. Height was never edited, so this also checks that it survives the save.
        assertEquals(listOf("me_again", "Roma", "Climbing", "170", "62"),
            listOf(me.username, me.city.name, me.info.aboutMe, me.info.height.toString(), me.info.weight.toString()))
        // The user menu shows the new username at once.
        activity.onBackPressedDispatcher.onBackPressed()
        view<View>(R.id.userMenuFragment).performClick()
        waitForDestination(R.id.userMenuFragment)
        assertEquals("me_again", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvUserMenuUsername).text.toString())
    }

    @Test
    fun usernameMustFollowTheRule() {
        startSignedIn()
        openMyInfo()
        field(R.id.uinfoEtUsername).setText("me!")
        save()
        // The username rule is checked on the device, so the error is set right after save,
        // without waiting.
        assertEquals(context.getString(R.string.signup_validation_username_error), field(R.id.uinfoEtUsername).error)
        waitUntil { true }
        assertEquals("me", me.username)
    }

    @Test
    fun usernameTakenOnTheServerIsShownOnTheField() {
        backend.createAccount("giulia", "giulia@example.com", "secret1")
        startSignedIn()
        openMyInfo()
        // The name differs from the existing user's only in case. The server is expected to count
        // it as taken and the app to show the error on the field.
        field(R.id.uinfoEtUsername).setText("Giulia")
        save()
        waitUntil { field(R.id.uinfoEtUsername).error == context.getString(R.string.auth_error_existing_username) }
        assertEquals("me", me.username)
    }
}
