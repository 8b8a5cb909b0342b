package it.dorrozo.dating.model

object NotificationMapper {

    /** Premium: an account of status 5, or a subscription that has not ended yet. */
    fun isSubscribed(user: SessionUser): Boolean =
        user.accountStatus == 5 || user.subEndMillis > System.currentTimeMillis()
}
