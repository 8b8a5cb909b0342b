/*
 * Base for tests that run the whole app under Robolectric. Each test gets a fresh backend whose
 * URL is passed in a system property, may store a session token, launches MainActivity, and polls
 * the main looper until the screen reaches the expected state. After each test the activity is
 * torn down and the backend is shut down.
 */
package it.dorrozo.dating

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Backend
import com.selneria.app.R
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.view.custom.CollectionStatusLayout
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Runs the app under Robolectric against the backend stand-in, as a user would: launch, wait for
 * the screens, read what they show.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var backend: Backend
    var controller: ActivityController<MainActivity>? = null
    /**
     * Throws until launch has built the activity.
     */
    val activity: MainActivity get() = controller!!.get()
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = Backend().start()
        // Set for every test before it can launch.
        System.setProperty("selneria.api.url", backend.baseUrl)
    }

    @After
    fun stopAll() {
        // Runs only when the test launched an activity.
        controller?.pause()?.stop()?.destroy()
        backend.shutdown()
    }

    /** Stores a session token for [account], as an earlier login would have left it. */
    fun signIn(account: Backend.Account) {
        // commit writes synchronously, so the token is stored by the time signIn returns.
        context.getSharedPreferences(SessionManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("token", backend.tokenFor(account)).commit()
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        // setup drives the activity through create, start, resume and visible, so it is on screen
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(context, MainActivity::class.java)).setup()
        return activity
    }

    /** Lets the main thread and the network run until [condition] holds (at most 30 s, for a loaded machine). */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Runs 50 ms of queued main-looper work, letting posted results land.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A condition that throws, such as one reading a view that is not there yet, counts as
            // false.
            if (runCatching(condition).getOrDefault(false)) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            // A real sleep gives background threads time to run, since idling the looper does not
            // run them.
            Thread.sleep(20)
        }
    }

    open fun <T : View> view(id: Int): T = activity.findViewById(id)

    open fun snackbarText(): String? = activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /** Pulls the list of the screen down, as a user does to refresh it. */
    fun pullToRefresh() {
        val swipe = view<CollectionStatusLayout>(R.id.collectionStatusLayout).swipeRefreshView
        // The refresh listener is a private field of SwipeRefreshLayout. It is read by reflection
        // and called directly, with no gesture simulated.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Null while the nav graph has no current destination.
     */
    val destination: Int? get() = activity.findNavController(R.id.navHostMain).currentDestination?.id

    fun waitForDestination(id: Int) = waitUntil { destination == id }
}
