/*
 * Checks how promo deep links and promo broadcasts route a signed-in account. launchWithPromo
 * registers the link as valid on the backend and signs in. It then either starts the app with the
 * VIEW intent, or delivers that intent as a new intent once the radar shows. Either way, the
 * purchase screen must sit directly above the radar in the back stack. The push test sends local
 * broadcasts and expects a dialog only for a key the backend knows.
 */
package it.dorrozo.dating.iab

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.promo.PromoDataHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PromoTest : AppTestBase() {

    /**
     * Created on first access, so a test that sets a field on it before calling launchWithPromo
     * signs in that same instance.
     */
    private val account by lazy { backend.createAccount("anna", "anna@example.com", "secret") }

    /** Opens [link] as the app starts, or [whileOpen] on home. */
    private fun launchWithPromo(link: String, whileOpen: Boolean = false) {
        backend.promos += link
        signIn(account)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        if (!whileOpen) launch(intent) else {
            launch()
            waitForDestination(R.id.radarFragment)
            // Delivers the link to the running activity instead of starting a new one.
            controller!!.newIntent(intent)
        }
    }

    /**
     * Null when the current destination is the root of the back stack.
     */
    private fun previousDestination() =
        activity.findNavController(R.id.navHostMain).previousBackStackEntry?.destination?.id

    @Test
    fun aPromoLinkPutsTheUpgradeOnTopOfHome() {
        launchWithPromo("https://selneria.com/promo?c=spring")
        waitForDestination(R.id.premiumPurchaseFragment)
        assertEquals(R.id.radarFragment, previousDestination())
    }

    @Test
    fun aPromoLinkThatArrivesWhileOpenPutsTheUpgradeOnTopOfHome() {
        launchWithPromo("https://selneria.com/promo?c=spring", whileOpen = true)
        waitForDestination(R.id.premiumPurchaseFragment)
        assertEquals(R.id.radarFragment, previousDestination())
    }

    @Test
    fun aPromoLinkGivesSubscribersCredits() {
        // subEnd is in seconds; one day ahead makes the account a subscriber, whose promo leads to
        // credits instead of premium.
        account.subEnd = System.currentTimeMillis() / 1000 + 86_400
        launchWithPromo("https://selneria.com/promo?c=spring")
        waitForDestination(R.id.creditPurchaseFragment)
        assertEquals(R.id.radarFragment, previousDestination())
    }

    @Test
    fun aForegroundPromoPushShowsItsDialogOnlyWhenValid() {
        backend.promos += "spring"
        signIn(account)
        launch()
        waitForDestination(R.id.radarFragment)
        fun push(key: String) = LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent(PromoDataHandler.ACTION_PROMO).putExtra("promo", key)
                .putExtra("extra_title", "Spring offer").putExtra("extra_body", "Premium at half price")
        )
        // Counts server requests so the wait below knows the unknown key has been checked with the
        // backend before asserting there is no dialog.
        val requests = backend.server.requestCount
        push("winter")
        waitUntil { backend.server.requestCount > requests }
        // Then waits half a second more, so a dialog that was going to appear would have time to
        // do so.
        val end = System.currentTimeMillis() + 500
        waitUntil { System.currentTimeMillis() > end }
        assertNull(ShadowDialog.getLatestDialog())

        push("spring")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Premium at half price", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button returns to the radar, with nothing left below it in the back stack.
        waitUntil { destination == R.id.radarFragment && previousDestination() == null }
    }
}
