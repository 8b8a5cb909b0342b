/*
 * Holds one incoming chat message with sender, send time in seconds, optional receipt and tag;
 * sendTimeMillis multiplies the seconds by 1000.
 */
package it.dorrozo.dating.chat

import androidx.annotation.Keep
import kotlin.math.min

@Keep
class InMessage(

    var msg: String,

    var type: String,

    // alphabetical names

    var uname: String,
    var uid: Long,
    var sendTimeSeconds: Long,
    var userPic: String,
    var receipt: Receipt?,

    var msgId: Long,

    var hasStopwords: Boolean,

    var isNew: Boolean,

    var tag: String?

) {

    // calculated field
    val sendTimeMillis: Long
        get() = sendTimeSeconds * 1000


    /**
     * Defaults are empty strings, zero numbers, no receipt or tag, hasStopwords false and isNew
     * true.
     */
    @Suppress("unused")
    constructor() : this("", "", "", 0, 0, "", null, 0, false, true, null)

    /**
     * Throws IllegalArgumentException when receipt is null.
     */
    fun requireReceipt(): Receipt {
        return requireNotNull(receipt)
    }

    override fun toString(): String {
        // only the first characters of the message are printed
        val shortMsg = msg.substring(0..min(10, msg.lastIndex))
        return "InMessage[" +
            "msg=" + (if (shortMsg.length < msg.length) "$shortMsg…" else shortMsg) + "; " +
            "msgId=" + msgId + "; " +
            "type=" + type + "; " +
            "uid=" + uid + "; " +
            "uname=" + uname + "; " +
            "sendTimeSeconds=" + sendTimeSeconds + "; " +
            "hasStopwords=" + hasStopwords + "; " +
            "isNew=" + isNew + "; " +
            "tag=" + tag + "; " +
            "receipt=" + receipt +
            "]"
    }

}
