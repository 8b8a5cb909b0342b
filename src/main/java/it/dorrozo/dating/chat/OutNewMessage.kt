/*
 * Outgoing chat message that also names a room; the no-argument constructor blanks every string
 * and zeroes uid.
 */
package it.dorrozo.dating.chat

import androidx.annotation.Keep

@Keep
class OutNewMessage(

    var msg: String,
    var type: String,
    var uname: String,
    var uid: Long,
    var tag: String,
    var room: String

) {

    @Suppress("unused")
    constructor() : this("", "", "", 0, "", "")

    companion object

}
