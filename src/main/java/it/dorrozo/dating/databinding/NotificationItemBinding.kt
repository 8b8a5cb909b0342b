/*
 * Hand-written binding of a notification row: setting notification fills the text, the time and
 * the bold state, and subclasses extend bind for their own views. viewModel and clickHandler are
 * only stored here, for a subclass's listeners to read.
 */
package it.dorrozo.dating.databinding

import android.graphics.Typeface
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.selneria.app.R
import it.dorrozo.dating.model.Notification
import it.dorrozo.dating.util.ClickHandler
import it.dorrozo.dating.viewmodel.NotificationsViewModel

/**
 * Binding of layout notification_item: what the row says (who, what, when; a hidden one says
 * "someone"), bold while new, and its clear icon.
 */
open class NotificationItemBinding protected constructor(root: View) : ViewDataBinding(root) {
    val imageView: ImageView = root.findViewById(R.id.imageView)
    val ivClearNotification: ImageView = root.findViewById(R.id.ivClearNotification)
    private val tvText: TextView = root.findViewById(R.id.tvNotificationText)
    private val tvTime: TextView = root.findViewById(R.id.tvNotificationTime)

    var clickHandler: ClickHandler? = null
    var viewModel: NotificationsViewModel? = null
    var notification: Notification? = null
        set(value) {
            field = value
            // Setting null does not clear the row, so the last bound text stays shown.
            if (value != null) bind(value)
        }

    protected open fun bind(notification: Notification) {
        val res = root.resources
        // Hidden notifications, and ones without a username, use the notif_someone string instead
        // of a name.
        val name = notification.user?.username?.takeIf { notification.isVisible } ?: res.getString(R.string.notif_someone)
        // The type chooses the text; for a private request it also depends on the outgoing status,
        // and incoming statuses or unknown types get the generic request text or the other text.
        val textRes = when (notification.type) {
            "visits" -> R.string.notif_text_visits
            "encounters" -> R.string.notif_text_encounters
            "matches" -> R.string.notif_text_matches
            "privreq" -> when (notification.status) {
                Notification.STATUS_OUTGOING_PENDING -> R.string.notif_text_privreq_sent
                Notification.STATUS_OUTGOING_ACCEPTED -> R.string.notif_text_privreq_accepted
                Notification.STATUS_OUTGOING_DENIED -> R.string.notif_text_privreq_denied
                else -> R.string.notif_text_privreq
            }
            else -> R.string.notif_text_other
        }
        // Every chosen string takes the name as its one format argument.
        tvText.text = res.getString(textRes, name)
        tvText.setTypeface(null, if (notification.isNew) Typeface.BOLD else Typeface.NORMAL)
        // The time is relative to now, such as five minutes ago, and is computed once at bind
        // without updating later.
        tvTime.text = DateUtils.getRelativeTimeSpanString(notification.timeMillis)
    }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            NotificationItemBinding(inflater.inflate(R.layout.notification_item, parent, attachToParent))
    }
}
