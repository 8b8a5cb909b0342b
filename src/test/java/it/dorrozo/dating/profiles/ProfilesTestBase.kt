/*
 * Shared setup for the profile tests. Before each test it creates a viewer and a second account on
 * the backend object; the second account has two photos, one set as its main photo, and an
 * about-me text. Tests must call startSignedIn before openProfile, because openProfile navigates
 * on the activity that launch creates and builds the profile from me. The screen helpers walk the
 * visible view tree from the window's decor view, so a hidden view, or any view inside a hidden
 * parent, counts as absent. Premium and the daily like count are written straight onto the
 * accounts.
 */
package it.dorrozo.dating.profiles

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import backend.Backend
import backend.DAILY_LIKE_LIMIT
import backend.addPhoto
import backend.userFor
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.FeatureManager
import it.dorrozo.dating.view.NavActions
import org.junit.Before
import org.koin.core.context.KoinContextHandler
import org.robolectric.shadows.ShadowDialog

/** A signed-in viewer ("me") and another user ("anna", two public photos) on the stand-in. */
abstract class ProfilesTestBase : AppTestBase() {
    lateinit var me: Backend.Account
    lateinit var anna: Backend.Account

    @Before
    fun accounts() {
        me = backend.createAccount("me", "me@example.com", "secret")
        anna = backend.createAccount("anna", "anna@example.com", "secret") { gender = 2; age = 27 }
        // The first photo becomes anna's main photo and the second is only added, which gives her
        // two public photos.
        anna.photo = backend.addPhoto(anna)
        backend.addPhoto(anna)
        anna.info.aboutMe = "I like hiking"
    }

    /** Makes [account] premium, as a verified purchase would on the server. */
    fun premium(account: Backend.Account) {
        // subEnd is in seconds: the current milliseconds divided by 1000, plus 86,400, puts the
        // end one day ahead.
        account.subEnd = System.currentTimeMillis() / 1000 + 86_400
    }

    /** Starts the app and signs [me] in, as a login would, with no home screen in between. */
    fun startSignedIn() {
        launch()
        waitForDestination(R.id.accessFragment)
        val access: SessionManager = KoinContextHandler.get().get()
        // Gives the session manager from Koin a token that the backend issued for me, the literal
        // "refresh" as refresh token and me's id as text, then the user the backend builds for me.
        access.startSession(LoginResponse(backend.tokenFor(me), "refresh", me.id.toString()))
        access.setUser(backend.sessionUser(me))
    }

    val navController get() = activity.findNavController(R.id.navHostMain)

    /** Opens [other]'s profile as a list of users would, and waits for their info. */
    fun openProfile(other: Backend.Account = anna) {
        // userFor(me, other, 0.0) builds the user object that the profile action takes, as me sees
        // other.
        navController.navigate(NavActions.profileAction(userFor(me, other, 0.0)))
        waitForDestination(R.id.profileFragment)
        // Here && binds tighter than ||, so the wait ends when the list has one child per public
        // photo, and at once when there are no public photos.
        waitUntil { view<ViewGroup>(R.id.profilePubPhotosRecView).childCount == other.publicPhotos.size && other.publicPhotos.isNotEmpty() || other.publicPhotos.isEmpty() }
    }

    /** [me] has used up all but [left] of the day's free likes. */
    fun likesLeft(left: Int) = (1..DAILY_LIKE_LIMIT - left).forEach { me.liked[-it.toLong()] = System.currentTimeMillis() }


    fun click(id: Int) = view<View>(id).performClick()

    /** The view with [id] that is on screen (several may hold one id). */
    fun <T : View> shownView(id: Int, root: View = activity.window.decorView): T? = when {
        // isShown also checks ancestors, so a hidden view cuts off its whole subtree.
        !root.isShown -> null
        root.id == id -> @Suppress("UNCHECKED_CAST") (root as T)
        // The search is depth-first over children in order, and the first shown match wins.
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { shownView<T>(id, root.getChildAt(it)) }
        else -> null
    }

    /** The texts shown in the activity, its snackbars included. */
    fun shownTexts(root: View = activity.window.decorView): List<String> = when {
        !root.isShown -> emptyList()
        // TextView is tested before ViewGroup, so Buttons and EditTexts count as texts and their
        // own children are not walked.
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun waitForText(text: String) = waitUntil { text in shownTexts() }

    /**
     * Only the latest dialog Robolectric recorded is looked at, and only while it is showing; an
     * older dialog still open behind it is not found.
     */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The upsell dialog on screen is the one of [feature]. */
    fun isUpsellOf(feature: Feature): Boolean {
        val title = KoinContextHandler.get().get<FeatureManager>().getFeature(feature).title
        // Gives false when no dialog shows or the dialog has no tvFeatureTitle.
        return dialog?.findViewById<TextView>(R.id.tvFeatureTitle)?.text?.toString() == title
    }
}
