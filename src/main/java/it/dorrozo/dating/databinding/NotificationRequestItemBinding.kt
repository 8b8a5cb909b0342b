/*
 * Extends the notification row with answer buttons for private-picture requests; the base bind
 * fills the text, and the override adds the visibility of the buttons and the answer.
 */
package it.dorrozo.dating.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import com.selneria.app.R
import it.dorrozo.dating.model.Notification

/**
 * Binding of layout notification_request_item: a private-picture request row; while it waits for
 * an answer its yes and no buttons answer it through the click handler, then it tells the answer.
 */
class NotificationRequestItemBinding private constructor(root: View) : NotificationItemBinding(root) {
    private val btnYes: Button = root.findViewById(R.id.btnRequestYes)
    private val btnNo: Button = root.findViewById(R.id.btnRequestNo)
    private val tvAnswer: TextView = root.findViewById(R.id.tvRequestAnswer)

    init {
        // The listeners read viewModel and notification at click time, so they answer whatever the
        // row is bound to at that moment.
        btnYes.setOnClickListener { clickHandler?.onAnswer(viewModel, notification, "yes") }
        btnNo.setOnClickListener { clickHandler?.onAnswer(viewModel, notification, "no") }
    }

    override fun bind(notification: Notification) {
        super.bind(notification)
        // Yes shows only with hasActions, while no also shows with hasActionsNo alone, so a row
        // can offer refusal only.
        btnYes.isVisible = notification.hasActions
        btnNo.isVisible = notification.hasActions || notification.hasActionsNo
        // The answer text shows only for incoming accepted or denied; any other status hides it,
        // although a text is still set.
        tvAnswer.isVisible = notification.status == Notification.STATUS_INCOMING_ACCEPTED ||
            notification.status == Notification.STATUS_INCOMING_DENIED
        tvAnswer.setText(if (notification.status == Notification.STATUS_INCOMING_ACCEPTED) R.string.notif_request_accepted else R.string.notif_request_denied)
    }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            NotificationRequestItemBinding(inflater.inflate(R.layout.notification_request_item, parent, attachToParent))
    }
}
