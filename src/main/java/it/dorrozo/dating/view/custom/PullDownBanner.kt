/*
 * Defines the contract of a collapsible top banner. Every way of pulling it down or up, whether
 * instant, animated or through the header setter, ends in setPulledDown. ProgressBannerActions
 * only calls it with true or false.
 */
package it.dorrozo.dating.view.custom

/**
 * A banner at the top of a screen that is pulled down into sight or collapsed to no height; its
 * height is [fixedHeight] whatever its parent asks.
 */
interface PullDownBanner {
    val fixedHeight: Int

    /** Animated when the banner has been laid out, at once otherwise. */
    fun setPulledDown(pulledDown: Boolean)

    fun setPulledDownInstant(pulledDown: Boolean) = setPulledDown(pulledDown)
    fun setPulledDownAnimated(pulledDown: Boolean) = setPulledDown(pulledDown)
    /**
     * Derived from the height, so a banner that is still collapsing counts as pulled down until
     * its height reaches 0.
     */
    fun isPulledDown(): Boolean = fixedHeight > 0

    /** Banners without a progress bar have nothing to show here. */
    fun setRefreshing(refreshing: Boolean) {}
    fun setHeaderVisible(headerVisible: Boolean) = setPulledDown(headerVisible)
}

/** Shows and hides a top banner by pulling it down or up. */
object ProgressBannerActions {
    fun show(banner: PullDownBanner) = banner.setPulledDown(true)
    fun hide(banner: PullDownBanner) = banner.setPulledDown(false)
}
