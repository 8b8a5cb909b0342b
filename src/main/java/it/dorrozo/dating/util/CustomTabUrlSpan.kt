/*
 * Link span whose clicks open its URL through BrowserUtils.openCustomTab, replacing URLSpan's own
 * click handling.
 */
package it.dorrozo.dating.util

import android.text.style.URLSpan
import android.view.View

class CustomTabUrlSpan(url: String) : URLSpan(url) {
    override fun onClick(widget: View) {
        BrowserUtils.openCustomTab(widget.context, url)
    }
}
