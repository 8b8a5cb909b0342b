/*
 * Consumed and left counts for an incoming message; the no-argument constructor zeroes both.
 */
package it.dorrozo.dating.chat

import androidx.annotation.Keep

@Keep
class Receipt(

    // alphabetical names
    var consumed: Int,
    var left: Int

) {
    @Suppress("unused")
    constructor() : this(0, 0)

    override fun toString(): String {
        return "Receipt[consumed=$consumed; left=$left]"
    }
}
