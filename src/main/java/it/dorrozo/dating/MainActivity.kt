/*
 * Hosts the app's navigation graph and wires services that live as long as the activity. onCreate
 * sets the theme before super, then builds the bottom bar, starts Branch, creates notification
 * channels and registers three local broadcast receivers. onDestroy unregisters those same
 * receivers. Incoming VIEW links may store a referrer query in the key-value store, and
 * onNewIntent also sends pushes and links to the splash screen. Promo broadcasts become a dialog
 * only once the activity is started and the promo source accepts the key.
 */
package it.dorrozo.dating

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import it.dorrozo.dating.view.custom.BadgeBottomNavBar
import com.selneria.app.R
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.storage.KeyValueStore
import it.dorrozo.dating.net.NetStateReceiver
import it.dorrozo.dating.net.PushReceiver
import it.dorrozo.dating.promo.PromoDataHandler
import it.dorrozo.dating.promo.PromoDataSource
import it.dorrozo.dating.util.notificationManager
import it.dorrozo.dating.util.navigateTop
import org.koin.android.ext.android.get
import org.koin.android.ext.android.getKoin
import io.branch.referral.Branch
import io.branch.referral.validators.IntegrationValidator
import timber.log.Timber

class MainActivity : AppCompatActivity() {

  /**
   * The receivers are fields so that onDestroy unregisters the same instances onCreate registered;
   * a new instance would match nothing.
   */
  private val pushReceiver = PushReceiver()
  private val netStateReceiver = NetStateReceiver()
  /**
   * Promo broadcasts are forwarded to handleForegroundPromoData through this function reference.
   */
  private val promoDataHandler = PromoDataHandler(::handleForegroundPromoData)


  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so it applies to every view inflated afterwards.
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_main)
    setupBottomNavigation()

    Branch.enableLogging()
    Branch.getAutoInstance(applicationContext)
    Branch.getInstance().setIdentity("YOUR_APP_ID")

    initPending()
    setupNotificationChannels()
    registerReceivers()

    // Only the launching intent is handled here; links arriving while the activity already exists
    // come through onNewIntent.
    intent?.let(::handleDeepLink)

    // A non-null bundle means the activity is being recreated, so restored screens could run with
    // no session; in that case navigation returns to the splash.
    if (savedInstanceState != null) {
      val sessionManager: SessionManager = get()
      if (sessionManager.session == null) {
        Timber.d("user not restored: go to splashcreen")
        findNavController()?.navigate(AppNavigation.splash())
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    unregisterReceivers()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Without setIntent, getIntent would keep returning the intent that first launched the
    // activity.
    setIntent(intent)
    handleDeepLink(intent)
    // A tapped push or a link opens its screen through the splash, which reads this intent.
    if (PushReceiver.filter().hasAction(intent.action) || intent.action == Intent.ACTION_VIEW) findNavController()?.navigate(AppNavigation.splash())
  }

  override fun onStart() {
    super.onStart()
    IntegrationValidator.validate(this)
    Log.e("BRANCH SDK 1", "1" + Unit)
  }

  /**
   * If no nav controller can be found, the default up behaviour is used.
   */
  override fun onSupportNavigateUp(): Boolean =
    findNavController()?.navigateUp() ?: super.onSupportNavigateUp()

  /**
   * Returns null instead of throwing when the nav host cannot be resolved, so callers use safe
   * calls.
   */
  private fun findNavController(): NavController? = try {
    findNavController(R.id.navHostMain)
  } catch (t: Throwable) {
    null
  }

  /** The bottom bar leads to the top-level screens and shows only on them. */
  private fun setupBottomNavigation() {
    // This must run after setContentView, or the fragment lookup returns null and the cast throws.
    val navController = (supportFragmentManager.findFragmentById(R.id.navHostMain) as NavHostFragment).navController
    val bottomNav = findViewById<BadgeBottomNavBar>(R.id.bottomNavMain)
    NavigationUI.setupWithNavController(bottomNav, navController)
    navController.addOnDestinationChangedListener { _, destination, _ ->
      bottomNav.isVisible = bottomNav.menu.findItem(destination.id) != null
    }
  }

  private fun initPending() {
  }

  private fun registerReceivers() {
    // Broadcasts sent through this process-local manager reach these receivers; system-wide
    // broadcasts do not.
    val lbm = LocalBroadcastManager.getInstance(this@MainActivity)
    lbm.registerReceiver(pushReceiver, PushReceiver.filter())
    lbm.registerReceiver(netStateReceiver, NetStateReceiver.filter())
    lbm.registerReceiver(promoDataHandler, PromoDataHandler.filter())
  }

  /**
   * This must mirror registerReceivers, since each receiver registered there is released here.
   */
  private fun unregisterReceivers() {
    val lbm = LocalBroadcastManager.getInstance(this@MainActivity)
    lbm.unregisterReceiver(pushReceiver)
    lbm.unregisterReceiver(netStateReceiver)
    lbm.unregisterReceiver(promoDataHandler)
  }

  private fun handleForegroundPromoData(key: String, title: String, body: String) {
    val promoDataSource: PromoDataSource = getKoin().get()
    // launchWhenStarted waits until the activity is at least STARTED, so no dialog opens in the
    // background; if collect(key) returns false, nothing is shown.
    lifecycleScope.launchWhenStarted {
      if (promoDataSource.collect(key)) showAlertDialog(title, body)
    }
  }

  private fun showAlertDialog(title: String, body: String) {
    val builder = AlertDialog.Builder(
      this,
      R.style.ThemeOverlay_MaterialComponents_Dialog_Alert
    )
    builder.setTitle(title)
    builder.setMessage(body)
    builder.setCancelable(true)
    builder.setPositiveButton(R.string.btn_continue) { _, _ ->
      try {
        // This overload throws when the host is missing, so failures are logged rather than
        // crashing the dialog click.
        findNavController(R.id.navHostMain).navigateTop(AppNavigation.home())
      } catch (t: Throwable) {
        Timber.e(t)
      }
    }
    builder.show()
  }

  fun handleDeepLink(intent: Intent) {
    // For example, a VIEW link with path /install and query a=b stores a=b under referrer; other
    // paths, or a missing query, store nothing.
    if (intent.action == Intent.ACTION_VIEW) {
      val uri = intent.data ?: return
      // A null path becomes an empty string, which never matches /install.
      val path = uri.path ?: ""
      if (path == "/install" && uri.query != null) {
        val query = uri.query!!
        getKoin().get<KeyValueStore>().put("referrer", query)
      }
    }
  }

  private fun setupNotificationChannels() {
    // Notification channels exist only from API 26 (O), so older versions skip this block.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channel ids must match the ones used when posting notifications; calling this again for
      // existing channels does not change their importance.
      notificationManager.apply {
        createNotificationChannels(
          listOf(
            NotificationChannel(
              "visits",
              getString(R.string.notif_visits),
              NotificationManager.IMPORTANCE_DEFAULT
            ),
            NotificationChannel(
              "matches",
              getString(R.string.notif_matches),
              NotificationManager.IMPORTANCE_DEFAULT
            ),
            NotificationChannel(
              "encounters",
              getString(R.string.notif_likes),
              NotificationManager.IMPORTANCE_DEFAULT
            ),
            NotificationChannel(
              "privreq",
              getString(R.string.notif_requests),
              NotificationManager.IMPORTANCE_DEFAULT
            ),
            NotificationChannel(
              "read",
              "read",
              NotificationManager.IMPORTANCE_NONE
            ),
            NotificationChannel(
              "messages",
              getString(R.string.notif_ch_messages),
              NotificationManager.IMPORTANCE_HIGH
            ),
            // PhotoUploadWorker's progress
            NotificationChannel("it.dorrozo.dating.UPLOAD_CHANNEL", getString(R.string.notif_uploads), NotificationManager.IMPORTANCE_LOW)
          )
        )
      }
    }
  }
}
