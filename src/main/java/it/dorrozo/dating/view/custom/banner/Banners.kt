/*
 * Pairs the two ProgressBanner calls that start or stop its progress display, so every caller
 * makes them in the same order.
 */
package it.dorrozo.dating.view.custom.banner

import it.dorrozo.dating.view.custom.ProgressBanner

/** Shows [banner] with its progress running (an upload or a refresh under way). */
fun showProgress(banner: ProgressBanner) {
    banner.setHeaderVisible(true)
    banner.setRefreshing(true)
}

/** Ends the work [banner] showed: its progress stops and it goes back out of sight. */
fun hideProgress(banner: ProgressBanner) {
    banner.setRefreshing(false)
    banner.setHeaderVisible(false)
}
