/*
 * Lists the chat gifts in a LinkedHashMap, so iteration keeps the written order, rose first and
 * ring last; icons() hands out that same map.
 */
package it.dorrozo.dating.chat

import com.selneria.app.R

/** The gifts of the chat: the name a gift message carries, and its icon, in a fixed order. */
object IconRegistry {
    private val icons = linkedMapOf(
        "rose" to R.drawable.gift_rose,
        "heart" to R.drawable.gift_heart,
        "kiss" to R.drawable.gift_kiss,
        "teddy" to R.drawable.gift_teddy,
        "champagne" to R.drawable.gift_champagne,
        "ring" to R.drawable.gift_ring
    )

    fun icons(): Map<String, Int> = icons
}

fun getIcons() = IconRegistry.icons()
