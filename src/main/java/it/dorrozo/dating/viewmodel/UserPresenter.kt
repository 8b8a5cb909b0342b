package it.dorrozo.dating.viewmodel

import it.dorrozo.dating.model.User

/** A user as a list shows it. */
class UserPresenter(val user: User)
