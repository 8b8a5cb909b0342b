/*
 * Both methods parse the URL with Uri.parse and let the system pick the app that shows it.
 */
package it.dorrozo.dating.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/** Opens web pages: in a Custom Tab over the app, or in the browser. */
object BrowserUtils {
    fun openCustomTab(context: Context, url: String) = CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))

    /**
     * Without FLAG_ACTIVITY_NEW_TASK, context must be an Activity. If no app handles VIEW, the
     * call throws ActivityNotFoundException.
     */
    fun openUrl(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
