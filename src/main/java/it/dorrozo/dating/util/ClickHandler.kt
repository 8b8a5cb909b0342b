/*
 * Forwards a row's answer button to the notifications view model. With a null view model or
 * notification, the click does nothing.
 */
package it.dorrozo.dating.util

import it.dorrozo.dating.model.Notification
import it.dorrozo.dating.viewmodel.NotificationsViewModel

/** What the notification rows' buttons do: a request row's yes or no answers the request. */
class ClickHandler {
    fun onAnswer(viewModel: NotificationsViewModel?, notification: Notification?, answer: String) {
        if (notification != null) viewModel?.answer(notification, answer)
    }
}
