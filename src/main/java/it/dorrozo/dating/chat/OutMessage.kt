/*
 * Outgoing chat message with text, type, sender name and id, and a tag.
 */
package it.dorrozo.dating.chat

import androidx.annotation.Keep

@Keep
class OutMessage(

    var msg: String,
    var type: String,
    var uname: String,

    var uid: Long,
    var tag: String

) {

    @Suppress("unused")
    constructor() : this("", "", "", 0, "")

    companion object

}
