/*
 * Drives signup end to end under Robolectric. Each test launches the app and taps through the
 * steps by id with click, type and next. It then checks either the screen (field errors, dialogs,
 * snackbars, the progress bar) or what the backend object recorded (accounts, uploads, tokens).
 * click waits for its view to be enabled, and next taps the shared next button and waits for a
 * destination, so the steps run strictly in order. Camera and gallery pictures come back through
 * Robolectric's record of started activities, and Facebook signup runs through a profile put on
 * the backend together with FacebookSignIn.account.
 */
package it.dorrozo.dating.signup

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.FacebookSignIn
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.media.CameraActivity
import it.dorrozo.dating.model.LoginRequest
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.storage.KeyValueStore
import it.dorrozo.dating.view.custom.FilterToolbar
import it.dorrozo.dating.viewmodel.SignupFlowViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO

/** Signup from the landing screen, step by step, against the backend stand-in. */
class SignupTest : AppTestBase() {

    /** The host's part: a device has an ANDROID_ID. */
    @Before
    fun deviceId() {
        // Written into Robolectric's secure settings before each test, so the app reads an
        // ANDROID_ID.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5ca1ab1e")
    }

    /**
     * findViewById searches the whole activity, hidden views included, and returns the first
     * match.
     */
    fun <T : View> find(id: Int): T = activity.findViewById(id)

    fun click(id: Int) {
        // Waits until the view is enabled, so the click lands only once the screen allows it.
        waitUntil { find<View>(id).isEnabled }
        find<View>(id).performClick()
    }

    fun type(id: Int, text: String) = find<EditText>(id).setText(text)

    fun next(destination: Int) {
        click(R.id.btnNextStep)
        waitForDestination(destination)
    }

    /**
     * Gives null when the layout shows no error, so assertNull can check that an error was
     * cleared.
     */
    fun error(id: Int) = find<TextInputLayout>(id).error?.toString()

    /** The text of the dialog on screen (closing it), or null. */
    fun dialogText(): String? {
        // Goes once through waitUntil, with a condition that already holds, before the latest
        // dialog is read.
        waitUntil { true }
        // Only the latest dialog is looked at; it must be an appcompat AlertDialog or the cast
        // fails, and no dialog at all gives null.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog? ?: return null
        if (!dialog.isShowing) return null
        // The dialog is dismissed after reading, so a second call returns null unless a new dialog
        // has appeared.
        return dialog.findViewById<TextView>(android.R.id.message)?.text.toString().also { dialog.dismiss() }
    }

    override fun snackbarText(): String? {
        waitUntil { true }
        return super.snackbarText()
    }

    fun string(id: Int) = context.getString(id)

    /** A plain JPEG of [width] x [height] pixels in a file of the app's cache. */
    fun jpeg(name: String, width: Int, height: Int) = File(context.cacheDir, name).also {
        ImageIO.write(java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    /** Types [day], [month] and [year] in the fields the birthday selector labels so. */
    fun typeBirthday(day: String, month: String, year: String) {
        // The selector orders its three fields by locale, so each one is found by its hint and not
        // by its position.
        val fields = listOf(R.id.etL, R.id.etM, R.id.etR).map { find<EditText>(it) }
        fields.first { it.hint == string(R.string.date_placeholder_day) }.setText(day)
        fields.first { it.hint == string(R.string.date_placeholder_month) }.setText(month)
        fields.first { it.hint == string(R.string.date_placeholder_year) }.setText(year)
    }

    /** Types the start of a city's name, waits for the server's suggestions and picks the first. */
    fun pickCity(start: String) {
        val field = find<AutoCompleteTextView>(R.id.autoCompleteTextView)
        field.setText(start)
        // Elvis binds tighter than >, so a null adapter counts as 0 suggestions.
        waitUntil { field.isPopupShowing && field.adapter?.count ?: 0 > 0 }
        field.listSelection = 0
        waitUntil { true }
        // After listSelection picks row 0, this fills the field from that row, the first
        // suggestion.
        field.performCompletion()
    }

    /** From the landing screen through the seven steps to the profile picture screen. */
    fun signUpToPhoto(username: String = "marta_b", email: String = "marta@example.com") {
        // Both gender steps answer woman, which signupWithoutPicture later reads back as gender 2
        // and as a radar that looks for women.
        toUsernameStep()
        type(R.id.etUsername, username)
        next(R.id.signupStepBirthdayFragment)
        typeBirthday("21", "4", "1995")
        next(R.id.signupStepCityFragment)
        // Ro gives Roma as its first suggestion, which the first test checks in account.city.name.
        pickCity("Ro")
        next(R.id.signupStepEmailFragment)
        type(R.id.etEmail, email)
        type(R.id.etPassword, "secret1")
        next(R.id.signupStepWelcomeFragment)
        // btnComplete on the welcome step leads to the post-signup picture screen.
        click(R.id.btnComplete)
        waitForDestination(R.id.postSignupFragment)
    }

    @Test
    fun signupWithoutPictureRegistersAnAccountThatCanLogIn() {
        // An earlier Facebook signup on this device left its picture; this signup has none.
        KoinContextHandler.get().get<KeyValueStore>()
            .put(SignupFlowViewModel.SOCIAL_PICTURE, Uri.fromFile(jpeg("earlier.jpg", 640, 640)).toString())
        signUpToPhoto()
        // Once loading ends, the Facebook picture hint must stay hidden; the picture stored
        // earlier does not count for this signup.
        waitUntil { !find<View>(R.id.progressBarPostSignup).isShown }
        assertFalse(find<View>(R.id.tvFbPictureHint).isShown)
        click(R.id.btnNoPicture)
        // Skipping the picture asks for confirmation, and the positive button confirms it.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForDestination(R.id.radarFragment)

        val account = backend.accounts.single { it.username == "marta_b" }
        assertEquals("marta@example.com", account.email)
        assertEquals(2, account.gender)
        assertEquals("Roma", account.city.name)
        // The answers "21", "4", "1995" typed earlier come back as 21 April 1995.
        assertEquals(LocalDate.of(1995, 4, 21), account.birthday)
        assertTrue(account.profileComplete)
        // She looks for women, and the radar searches women.
        waitUntil { find<FilterToolbar>(R.id.radarFilterToolbar).primaryText.toString() == "Women, 18-99" }
        // The session is the new account's, kept as a login keeps it.
        val session: SessionManager = KoinContextHandler.get().get()
        assertEquals(account, backend.tokens[session.token])
        assertEquals("marta_b", session.currentUser()!!.username)
        // Its e-mail and password log in.
        val api: ApiService = KoinContextHandler.get().get()
        // runBlocking is needed because apiCall suspends; the login is a fresh one with the
        // signup's e-mail and password.
        val login = runBlocking { apiCall(api) { login(LoginRequest("marta@example.com", "secret1", "device")) } }
        assertTrue(login is ApiSuccess)
    }

    @Test
    fun stepsFollowTheProgressBarAndBackKeepsTheAnswers() {
        toFirstStep()
        // Progress counts steps from 1, out of 7 in all.
        assertEquals(1, find<ProgressBar>(R.id.progressBarStep).progress)
        assertEquals(7, find<ProgressBar>(R.id.progressBarStep).max)
        click(R.id.rbWoman)
        next(R.id.signupStepGenderFragment)
        assertEquals(2, find<ProgressBar>(R.id.progressBarStep).progress)
        click(R.id.rbMan)
        next(R.id.signupStepUsernameFragment)
        // Back returns to gender and then to looking-for, and each step keeps its answer. Both
        // steps show a RadioGroup with the id rgGender.
        activity.onBackPressedDispatcher.onBackPressed()
        waitForDestination(R.id.signupStepGenderFragment)
        assertEquals(R.id.rbMan, find<RadioGroup>(R.id.rgGender).checkedRadioButtonId)
        activity.onBackPressedDispatcher.onBackPressed()
        waitForDestination(R.id.signupStepLookingForFragment)
        assertEquals(R.id.rbWoman, find<RadioGroup>(R.id.rgGender).checkedRadioButtonId)
    }

    @Test
    fun choiceStepsNeedAnAnswer() {
        toFirstStep()
        click(R.id.btnNextStep)
        // The first step, looking-for, answers with signup_step2_error, and the gender step with
        // signup_step1_error.
        assertEquals(string(R.string.signup_step2_error), snackbarText())
        assertEquals(R.id.signupStepLookingForFragment, destination)
        click(R.id.rbWoman)
        next(R.id.signupStepGenderFragment)
        click(R.id.btnNextStep)
        assertEquals(string(R.string.signup_step1_error), snackbarText())
        assertEquals(R.id.signupStepGenderFragment, destination)
    }

    /** From the landing screen to the first step. */
    private fun toFirstStep() {
        launch()
        waitForDestination(R.id.accessFragment)
        click(R.id.btnSignup)
        waitForDestination(R.id.signupStepLookingForFragment)
    }

    private fun toUsernameStep() {
        toFirstStep()
        // Woman on both steps: she looks for women and is a woman.
        click(R.id.rbWoman)
        next(R.id.signupStepGenderFragment)
        click(R.id.rbWoman)
        next(R.id.signupStepUsernameFragment)
    }

    @Test
    fun usernameRefusedByTheServerShowsWhyOnTheField() {
        // An existing giulia account makes "Giulia", differing only in case, count as taken.
        backend.createAccount("giulia", "giulia@example.com", "secret1")
        toUsernameStep()
        // Each refused name must show its reason on the field and keep the username step; the same
        // field is typed over each time.
        for ((name, message) in listOf(
            "Giulia" to R.string.auth_error_existing_username,
            "g!" to R.string.auth_error_invalid_username,
            "the_admin" to R.string.auth_error_forbidden_username
        )) {
            type(R.id.etUsername, name)
            click(R.id.btnNextStep)
            waitUntil { error(R.id.tilUsername) == string(message) }
            assertEquals(R.id.signupStepUsernameFragment, destination)
        }
        type(R.id.etUsername, "giulia2")
        next(R.id.signupStepBirthdayFragment)
    }

    @Test
    fun birthdayMustBeADateOfAnAdult() {
        toUsernameStep()
        type(R.id.etUsername, "paolo")
        next(R.id.signupStepBirthdayFragment)
        val error = find<TextView>(R.id.tvError)
        // 31 February is no date, so the error is there right after the tap, with no wait.
        typeBirthday("31", "2", "1990")
        click(R.id.btnNextStep)
        assertEquals(string(R.string.signup_validation_invalid_birthday), error.text.toString())
        // 1 January ten years back, say 2015 when the current year is 2025, is a real date but
        // under age, so it gives the same message.
        typeBirthday("1", "1", (java.time.Year.now().value - 10).toString())
        click(R.id.btnNextStep)
        waitUntil { error.text.toString() == string(R.string.signup_validation_invalid_birthday) }
        assertEquals(R.id.signupStepBirthdayFragment, destination)
        typeBirthday("1", "1", "1990")
        next(R.id.signupStepCityFragment)
    }

    @Test
    fun cityMustBePickedFromTheServersSuggestions() {
        toUsernameStep()
        type(R.id.etUsername, "paolo")
        next(R.id.signupStepBirthdayFragment)
        typeBirthday("1", "1", "1990")
        next(R.id.signupStepCityFragment)
        // Typed but never picked from the suggestions, so the step refuses it.
        type(R.id.autoCompleteTextView, "Atlantis")
        click(R.id.btnNextStep)
        assertEquals(string(R.string.signup_validation_invalid_city), find<TextView>(R.id.tvError).text.toString())
        assertEquals(R.id.signupStepCityFragment, destination)
        pickCity("Te")
        waitUntil { find<android.widget.ImageView>(R.id.ivEndIcon).drawable != null }
        next(R.id.signupStepEmailFragment)
    }

    @Test
    fun emailAndPasswordAreCheckedHereAndByTheServer() {
        backend.createAccount("giulia", "giulia@example.com", "secret1")
        toUsernameStep()
        type(R.id.etUsername, "paolo")
        next(R.id.signupStepBirthdayFragment)
        typeBirthday("1", "1", "1990")
        next(R.id.signupStepCityFragment)
        pickCity("Mil")
        next(R.id.signupStepEmailFragment)

        // "paolo@" fails the local check, and the message shows both in a dialog and on the e-mail
        // field.
        type(R.id.etEmail, "paolo@")
        type(R.id.etPassword, "secret1")
        click(R.id.btnNextStep)
        assertEquals(string(R.string.signup_validation_email_error), dialogText())
        assertEquals(string(R.string.signup_validation_email_error), error(R.id.tilEmail))

        type(R.id.etEmail, "paolo@example.com")
        // "abc" is refused as a password, and the e-mail error from before is cleared at the same
        // time.
        type(R.id.etPassword, "abc")
        click(R.id.btnNextStep)
        assertEquals(string(R.string.auth_error_invalid_password), dialogText())
        assertEquals(string(R.string.auth_error_invalid_password), error(R.id.tilPassword))
        assertNull(error(R.id.tilEmail))

        // A well-formed e-mail already used by giulia passes the local checks and is refused by
        // the server, so no paolo account is made.
        type(R.id.etEmail, "giulia@example.com")
        type(R.id.etPassword, "secret1")
        click(R.id.btnNextStep)
        waitUntil { error(R.id.tilEmail) == string(R.string.auth_error_existing_email) }
        assertEquals(string(R.string.auth_error_existing_email), dialogText())
        assertFalse(backend.accounts.any { it.username == "paolo" })

        // The account exists only once the e-mail step is accepted, before the welcome step.
        type(R.id.etEmail, "paolo@example.com")
        next(R.id.signupStepWelcomeFragment)
        assertTrue(backend.accounts.any { it.username == "paolo" })
    }

    @Test
    fun cameraPictureIsUploadedAsTheProfilePicture() {
        // The provider and the camera permission must be in place before CameraActivity saves into
        // the MediaStore.
        MediaStoreProvider.installWithCamera(context as Application)
        signUpToPhoto()
        click(R.id.btnTakeProfilePicture)
        // Robolectric records the app's request for a picture without starting it; its intent is
        // used to build CameraActivity by hand.
        val request = shadowOf(activity).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request.intent).setup().get()
        // The shutter is pressed only once the camera view has a background.
        waitUntil { camera.findViewById<View>(R.id.cameraView).background != null }
        camera.findViewById<View>(R.id.ivShutter).performClick()
        waitUntil { camera.isFinishing }
        // Gives the camera's result code and intent back to the app, as a finishing activity
        // would.
        shadowOf(activity).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        click(R.id.btnStart)
        waitForDestination(R.id.radarFragment)

        val account = backend.accounts.single { it.username == "marta_b" }
        val upload = backend.uploads.single()
        assertEquals(account, upload.account)
        assertEquals(upload.photo, account.photo)
        val served = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(upload.photo.thumb).build()).execute()
        // The thumbnail is fetched over HTTP, and the test expects it 640 wide, the width of the
        // captured picture.
        assertEquals(640, ImageIO.read(served.body()!!.byteStream()).width)
    }

    @Test
    fun shutterBeforeTheCameraIsReadyIsIgnored() {
        MediaStoreProvider.installWithCamera(context as Application)
        // Built with create() only, not setup(), so the activity is neither started nor resumed
        // when the shutter is pressed.
        val camera = Robolectric.buildActivity(CameraActivity::class.java).create().get()
        camera.findViewById<View>(R.id.ivShutter).performClick()
        assertFalse(camera.isFinishing)
    }

    @Test
    fun galleryPictureSmallerThan480PixelsIsRefused() {
        signUpToPhoto()
        // At 600 x 400 the height is under 480, so the picture is refused even though its width of
        // 600 is enough.
        val small = jpeg("small.jpg", 600, 400)
        click(R.id.btnPickProfilePicture)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The gallery's answer comes back straight away, with a file URI as its data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(small)))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(context.getString(R.string.photo_upload_error_picture_too_small, 480), dialogText())
        // btnStart stays disabled, and nothing reaches backend.uploads.
        assertFalse(find<Button>(R.id.btnStart).isEnabled)
        assertTrue(backend.uploads.isEmpty())
    }

    @Test
    fun facebookSignupStartsWithFacebooksAnswersAndNeedsNoPassword() {
        // The backend's Facebook profile for fb-luca gives the e-mail, gender 1 and a picture
        // file.
        backend.facebookProfiles["fb-luca"] = JsonObject().apply {
            addProperty("facebookId", "fb-luca")
            addProperty("email", "luca@example.com")
            addProperty("gender", 1)
            addProperty("picture", Uri.fromFile(jpeg("fb.jpg", 640, 640)).toString())
        }
        // Chooses the profile that Facebook sign-in returns; the finally block clears it, so later
        // tests see no Facebook account.
        FacebookSignIn.account = "fb-luca"
        try {
            launch()
            waitForDestination(R.id.accessFragment)
            click(R.id.btnContinueWithFacebook)
            waitForDestination(R.id.signupStepLookingForFragment)
            click(R.id.rbWoman)
            next(R.id.signupStepGenderFragment)
            // Gender 1 from Facebook preselects man, so next goes on without a tap.
            assertEquals(R.id.rbMan, find<RadioGroup>(R.id.rgGender).checkedRadioButtonId)
            next(R.id.signupStepUsernameFragment)
            type(R.id.etUsername, "luca")
            next(R.id.signupStepBirthdayFragment)
            typeBirthday("2", "3", "1988")
            next(R.id.signupStepCityFragment)
            pickCity("Te")
            next(R.id.signupStepEmailFragment)
            // The e-mail comes filled in from Facebook, and next passes without any password
            // typed.
            assertEquals("luca@example.com", find<EditText>(R.id.etEmail).text.toString())
            next(R.id.signupStepWelcomeFragment)
            // The account already exists at the welcome step and is linked by facebookId.
            val account = backend.accounts.single { it.username == "luca" }
            assertEquals("fb-luca", account.facebookId)
            click(R.id.btnComplete)
            waitForDestination(R.id.postSignupFragment)
            // The hint shows, and Start makes the Facebook picture the single upload and the
            // profile photo.
            waitUntil { find<View>(R.id.tvFbPictureHint).isShown }
            click(R.id.btnStart)
            waitForDestination(R.id.radarFragment)
            assertEquals(backend.uploads.single().photo, account.photo)
            // The session's user must carry the same photo as the account after the upload.
            assertEquals(account.photo, KoinContextHandler.get().get<SessionManager>().currentUser()!!.photo)
        } finally {
            FacebookSignIn.account = null
        }
    }
}
