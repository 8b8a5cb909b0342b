/*
 * Maps fixed message strings to enum constants; fromMessage returns the constant whose text
 * matches exactly, or null for any other text.
 */
package it.dorrozo.dating.chat

import androidx.annotation.Keep

@Keep
enum class SpecialMessage(val msg: String) {
    UPGRADE_PREMIUM("upgrade-premium"),
    OUT_OF_CREDITS_1("out-of-credits"),
    OUT_OF_CREDITS_2("out-of-credits-redirect"),
    USER_JOINED("User joined"),
    USER_LEFT("User left");

    companion object {
        fun fromMessage(msg: String) = values().firstOrNull { it.msg == msg }
    }
}
